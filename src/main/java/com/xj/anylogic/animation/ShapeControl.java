package com.xj.anylogic.animation;

import com.xj.anylogic.Engine;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Base of the shapes backed by a Swing component placed on the animation panel. The component
 * paints itself; user input reaches the model through updateEngine() and action().
 */
public abstract class ShapeControl extends ShapeBase implements MouseListener
{
	/**
	 * The Swing component of the control, or null if it has none.
	 */
	public abstract JComponent getControl ();


	/**
	 * The component is a child of the panel and paints itself; here it is only shown, hidden and
	 * moved along with the shape.
	 */
	public void draw ( Graphics2D g )
	{
		JComponent c = getControl();
		if ( c == null )
			return;
		if ( owner != null )
			c.setLocation ( (int)(_x - owner._x0), (int)(_y - owner._y0) );
		// Compared first, so the component is only touched when its visibility differs from the
		// shape's.
		if ( c.isVisible() != isVisible() )
			c.setVisible ( isVisible() );
	}

	/**
	 * A hidden shape is not drawn, so its component is hidden here.
	 */
	public void setVisible ( boolean visible )
	{
		super.setVisible ( visible );
		if ( !visible && getControl() != null )
			getControl().setVisible ( false );
	}

	/**
	 * The point is tested against the control area, whose top left corner is the shape position.
	 */
	public boolean contains ( double x, double y )
	{
		// The right and bottom edges are outside: with _x 0 and width 100, x 99.9 is inside but
		// 100 is not.
		return x >= _x && y >= _y && x < _x+width && y < _y+height;
	}


	// size
	public void setSize ( double width, double height )
	{
		this.width = width;
		this.height = height;
		JComponent c = getControl();
		if ( c != null )
			c.setSize ( (int)width, (int)height );
	}

	public void setWidth ( double width )
	{
		setSize ( width, height );
	}

	public double getWidth ()
	{
		return width;
	}

	public void setHeight ( double height )
	{
		setSize ( width, height );
	}

	public double getHeight ()
	{
		return height;
	}


	// owner
	public Group getOwner ()
	{
		return owner;
	}

	void setOwner ( Group owner )
	{
		this.owner = owner;
	}

	void setModified ()
	{
		// Without an owner the change is not passed on.
		if ( owner != null )
			owner.setModified();
	}


	// user events
	/**
	 * Called after the user has changed the control. Overridable.
	 */
	public void action ()
	{
	}

	/**
	 * Called on user input, possibly in the event dispatch thread, so the engine is notified from
	 * a new thread to prevent deadlocks.
	 */
	protected void updateEngine ()
	{
		Thread t = new Thread()
		{
			public void run()
			{
				Engine engine = Engine.get();
				try
				{
					// When lockUpdates() returns false, the input is dropped: neither
					// setModified(), action() nor externalEvent() runs.
					if ( engine.lockUpdates() )
					try
					{
						setModified();
						action();
						Engine.externalEvent();
					}
					finally
					{
						// Released in finally so an exception in action() cannot leave updates
						// locked.
						engine.unlockUpdates();
					}
				}
				catch ( Throwable e )
				{
					Engine.traceException ( e );
					Engine.error ( "Exception in animation control '" + ShapeControl.this + "' action: " + e );
				}
			}
		};
		t.setName ( "Animation control engine update" );
		t.start();
	}


	// font
	public void setFont ( Font font )
	{
		this.font = font;
		updateControlFont();
	}

	public Font getFont ()
	{
		return font;
	}

	public void setFontFace ( String face )
	{
		// These setters derive the new font from the current one, so the font must not be null.
		setFont ( new Font ( face, font.getStyle(), font.getSize() ) );
	}

	public void setFontStyle ( int style )
	{
		setFont ( new Font ( font.getName(), style, font.getSize() ) );
	}

	public void setFontSize ( int size )
	{
		setFont ( new Font ( font.getName(), font.getStyle(), size ) );
	}

	/**
	 * Puts the font on the component. Returns true if the component's font has really changed.
	 */
	protected boolean updateControlFont ()
	{
		JComponent c = getControl();
		// A null font here would throw; an equal font is not set again.
		if ( c == null || font.equals ( c.getFont() ) )
			return false;
		c.setFont ( font );
		return true;
	}


	// enabled state
	public void setEnabled ( boolean enabled )
	{
		this.enabled = enabled;
		if ( getControl() != null )
			getControl().setEnabled ( enabled );
	}

	public boolean isEnabled ()
	{
		return enabled;
	}


	// MouseListener: the events of the component are passed on to the panel holding it
	public void mouseClicked ( MouseEvent e ) { forward ( e ); }
	public void mousePressed ( MouseEvent e ) { forward ( e ); }
	public void mouseReleased ( MouseEvent e ) { forward ( e ); }
	public void mouseEntered ( MouseEvent e ) { forward ( e ); }
	public void mouseExited ( MouseEvent e ) { forward ( e ); }

	private void forward ( MouseEvent e )
	{
		JComponent c = getControl();
		Container parent = c != null ? c.getParent() : null;
		if ( parent != null && e.getSource() instanceof Component )
			parent.dispatchEvent ( SwingUtilities.convertMouseEvent ( (Component)e.getSource(), e, parent ) );
	}


	// Members
	private double width = 100;
	private double height = 30;
	private Group owner = null;
	private Font font = new Font ( "Tahoma", Font.PLAIN, 11 );
	private boolean enabled = true;
}
