package com.xj.anylogic.animation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * Groupbox
 */
public class ShapeGroupbox extends ShapeControl implements ActionListener
{
	/**
	 * Pairs a radio button with the numeric value it stands for; several buttons may share one
	 * value.
	 */
	private static class ButtonInfo
	{
		ButtonInfo ( JRadioButton button, double value ) { this.button = button; this.value = value; }
		JRadioButton button;
		double value;
	}

	/**
	 * Places the radio buttons along the groupbox, horizontally or vertically.
	 */
	private class GroupboxLayout implements LayoutManager
	{
		public void addLayoutComponent ( String name, Component comp ) { updateLayout(); }
		public void removeLayoutComponent ( Component comp ) { updateLayout(); }
		public Dimension preferredLayoutSize ( Container parent ) { return null; }
		public Dimension minimumLayoutSize ( Container parent ) { return null; }
		public void layoutContainer ( Container parent ) { updateLayout(); }

		/**
		 * Does nothing until the container has a nonzero size and at least one button. Returning
		 * null from the size queries leaves sizing to the enclosing BorderLayout.
		 */
		private void updateLayout ()
		{
			int w = container.getWidth();
			int h = container.getHeight();
			int count = container.getComponentCount();
			if ( count == 0 || w == 0 || h == 0 )
				return;

			// size each button to its preferred size, limited by its share of the space
			for ( int i = 0; i < count; i++ )
			{
				Component tab = container.getComponent(i);
				int th = (int)tab.getPreferredSize().getHeight();
				int tw = (int)tab.getPreferredSize().getWidth();
				if ( isHorizontal() )
					tab.setSize ( tw < w/count ? tw : w/count, th );
				else
					tab.setSize ( tw, th < h/count ? th : h/count );
			}

			// for a single tab, center it
			if ( count == 1 )
			{
				Component tab = container.getComponent(0);
				if ( isHorizontal() )
					tab.setLocation ( w/2-tab.getWidth()/2, h/2-tab.getHeight()/2 );
				else
					tab.setLocation ( 0, h/2-tab.getHeight()/2 );
				return;
			}

			// for more than one (i.e. >=2) tabs, use the first and last tabs to give the overall size
			if ( count >= 2 )
			{
				Component first = container.getComponent(0);
				Component last = container.getComponent(count-1);
				if ( isHorizontal() )
				{
					first.setLocation ( 0, h/2-first.getHeight()/2 );
					last.setLocation ( w-last.getWidth(), h/2-last.getHeight()/2 );
				}
				else
				{
					first.setLocation ( 0, 0 );
					last.setLocation ( 0, h-last.getHeight() );
				}
				// Steps divide the span between the first and last button centers evenly. Example:
				// width 300, end buttons 60 wide, 4 buttons gives (300-30-30)/3 = 80 pixels
				// between centers.
				int vstep = (h-first.getHeight()/2-last.getHeight()/2) / (count-1);
				int hstep = (w-first.getWidth()/2-last.getWidth()/2) / (count-1);
				// Only middle buttons are placed here; the first and last were pinned to the edges
				// above.
				for ( int i = 1; i < count-1; i++ )
				{
					Component cmp = container.getComponent(i);
					if ( isHorizontal() )
						cmp.setLocation ( first.getWidth()/2+hstep*i - cmp.getWidth()/2, h/2 - cmp.getHeight()/2 );
					else
						cmp.setLocation ( 0, first.getHeight()/2 + vstep*i - cmp.getHeight()/2 );
				}
				return;
			}
		}
	}


	public ShapeGroupbox()
	{
		setFontSize ( 12 );
		border.setLayout ( new BorderLayout() );
		border.add ( container, BorderLayout.CENTER );
		container.setLayout ( new GroupboxLayout() );
	}


	/**
	 * Adds specified radio button.
	 */
	public void addRadioButton ( String text, double value )
	{
		JRadioButton button = new JRadioButton ( text );
		// The first button added defines the initial value, so a new groupbox starts with it
		// selected.
		if ( buttons.size() == 0 )
			this.value = value;
		buttons.add ( new ButtonInfo(button,value) );

		group.add ( button );
		container.add ( button );
		if ( _fillColor != null )
			button.setBackground ( _fillColor );
		else
			button.setBackground ( Color.WHITE );
		// Opaque only when a fill color is set; otherwise the white background is never painted.
		button.setOpaque ( _fillColor!=null );
		button.addActionListener ( this );
		button.addMouseListener ( this ); // to not consume mouse events for ShapeControl
		button.setFont ( border.getFont() );
		updateSelected();
	}

	/**
	 * Selects the button whose value is nearest to the current value. This method doesn't call any events.
	 */
	private void updateSelected ()
	{
		// Picks the button nearest to the value. On equal distance the earliest added wins,
		// because the comparison is strict. With no buttons nothing is selected.
		int minIndex = -1;
		double minDelta = Double.POSITIVE_INFINITY;
		for ( int i = 0; i < buttons.size(); i++ )
		{
			ButtonInfo bi = (ButtonInfo) buttons.get(i);
			double delta = Math.abs ( bi.value-this.value );
			if ( delta < minDelta )
			{
				minDelta = delta;
				minIndex = i;
			}
		}
		if ( minIndex >= 0 )
			((ButtonInfo)buttons.get(minIndex)).button.setSelected ( true );
	}


	// parameters
	/**
	 * Modifies font value with updating visual components view. Returns true if font has been really modified.
	 */
	protected boolean updateControlFont ()
	{
		// Fonts are pushed to the title and buttons only when the base class reports a real
		// change.
		if ( super.updateControlFont() )
		{
			Font font = border.getFont();
			TitledBorder b = (TitledBorder) border.getBorder();
			if ( b != null )
				b.setTitleFont ( font );
			for ( int i = 0; i < buttons.size(); i++ )
			{
				((ButtonInfo)buttons.get(i)).button.setFont ( font );
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Sets the fill color.
	 */
	public void setFillColor ( Color c )
	{
		super.setFillColor ( c );
		if ( c != null )
			container.setBackground ( c );
		container.setOpaque ( c!=null );
		for ( int i = 0; i < buttons.size(); i++ )
		{
			ButtonInfo bi = (ButtonInfo)buttons.get(i);
			if ( c != null )
				bi.button.setBackground ( c );
			else
				bi.button.setBackground ( Color.WHITE );
			bi.button.setOpaque ( c!=null );
		}
	}

	/**
	 * Sets enable/disable state.
	 */
	public void setEnabled ( boolean enabled )
	{
		super.setEnabled ( enabled );
		for ( int i = 0; i < buttons.size(); i++ )
		{
			ButtonInfo bi = (ButtonInfo)buttons.get(i);
			// Skips buttons already in the requested state to avoid needless repaint events.
			if ( bi.button.isEnabled() != enabled )
				bi.button.setEnabled ( enabled );
		}
	}


	// actions
	public final void actionPerformed ( ActionEvent e )
	{
		Object source = e.getSource();
		for ( int i = 0; i < buttons.size(); i++ )
		{
			ButtonInfo bi = (ButtonInfo)buttons.get(i);
			// Every button matching the source is handled; each call stores its value and then
			// notifies the engine.
			if ( source == bi.button )
			{
				setValue ( bi.value );
				updateEngine();
			}
		}
	}


	public JComponent getControl()
	{
		return border;
	}


	public void setHorizontal ( boolean b )
	{
		if ( horizontal != b )
		{
			horizontal = b;
			// Revalidate reruns GroupboxLayout so the buttons are re-spread along the new axis.
			container.revalidate();
		}
	}

	public boolean isHorizontal ()
	{
		return horizontal;
	}


	/**
	 * Sets the text of frame of the groupbox.
	 */
	public void setText ( String str )
	{
		if ( str != null && str.length() > 0 )
		{
			TitledBorder b = BorderFactory.createTitledBorder ( str );
			border.setBorder ( b );
			// Widens the left inset of the border so the title starts 20 pixels in.
			b.getBorderInsets(border).left = 20;
			b.setTitleFont ( border.getFont() );
		}
		else
		{
			border.setBorder ( null );
		}
	}

	/**
	 * Returns the text of frame of the groupbox.
	 */
	public String getText ()
	{
		TitledBorder b = (TitledBorder) border.getBorder();
		return b != null ? b.getTitle() : "";
	}


	// Parameters
	/**
	 * Sets the index of the selected button based on the specified value.
	 */
	public void setValue ( double v )
	{
		// Exact comparison: setting the same value leaves the selection untouched even if the user
		// changed it.
		if ( value != v )
		{
			value = v;
			updateSelected();
		}
	}

	/**
	 * Returns the value key that related to the currently selected element.
	 */
	public double getValue()
	{
		return value;
	}

	/**
	 * Got double value as key of selected element
	 */
	public double getDoubleValue()
	{
		return value;
	}

	/**
	 * Got int value as key of selected element
	 */
	public int getIntValue()
	{
		// Truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
		return (int)value;
	}


	// members
	private ButtonGroup group = new ButtonGroup();
	private double value = 0;
	private List buttons = new ArrayList();
	private JPanel border = new JPanel();
	private JPanel container = new JPanel(null);
	private boolean horizontal = false;
}
