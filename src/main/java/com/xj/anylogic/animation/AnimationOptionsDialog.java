/*
 * Edits the animation's update settings in a dialog: adaptive or fixed FPS, a smoothness slider
 * from -100 to 100, a fixed rate from 1 to 40 frames per second, and anti-aliasing. The
 * constructor builds and lays out the controls and reads the FPS mode from the AnimationPanel;
 * init() then loads the other three values, so it should run before the dialog is shown. OK stores
 * OK_RESULT, writes all four settings back through save() and hides the dialog. Cancel stores
 * CANCEL_RESULT and hides it, and Apply only saves. getResult() stays -1 until OK or Cancel is
 * pressed.
 */
package com.xj.anylogic.animation;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;

@SuppressWarnings("serial")
class AnimationOptionsDialog extends JDialog
{
	//fields
	public static final int OK_RESULT = 0;
	public static final int CANCEL_RESULT = 1;
	private JPanel panel1 = new JPanel();
	/**
	 * -1 means neither OK nor Cancel has been pressed yet.
	 */
	private int result = -1;
	private JPanel jpButtons = new JPanel();
	private JButton jbOK = new JButton();
	private JButton jbCancel = new JButton();
	private JCheckBox jcbAntiAliasing = new JCheckBox();
	private JSlider jsFPS = new JSlider();
	private JLabel jlUserFPS = new JLabel();
	private JLabel jlAutoFPS1 = new JLabel();
	private JLabel jlAutoFPS2 = new JLabel();
	private JButton jbApply = new JButton();
    private AnimationPanel animation;
	private JRadioButton jrbAutoFPS = new JRadioButton();
	private JRadioButton jrbUserFPS = new JRadioButton();
	private JSlider jsSmoothness = new JSlider();


	/**
	 * constructor
	 */
	public AnimationOptionsDialog(AnimationPanel animation, String title, boolean modal)
	{
		// The owner is the JFrame holding the animation's root pane; any other parent, such as an
		// applet, leaves the dialog without an owner.
		super(	animation.getRootPane().getParent() instanceof JFrame ?
			(JFrame)animation.getRootPane().getParent() : null, title, modal);

		try
        {
            this.animation = animation;
            jbInit();
            pack();
			setLocationRelativeTo(animation);
		}
		catch(Throwable e)
		{
			// A failure while building is only printed, and the constructor still returns the
			// dialog.
			e.printStackTrace();
		}
	}

	/**
	 * builds the dialog components
	 */
	void jbInit() throws Exception
	{
		panel1.setLayout(new GridBagLayout());
        //components
		jbOK.setText("OK");
		jbOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jbOK_actionPerformed(e);
			}
		});
		jbCancel.setText("Cancel");
		jbCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jbCancel_actionPerformed(e);
			}
		});
		jbApply.setText("Apply");
		jbApply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jbApply_actionPerformed(e);
			}
		});
		jcbAntiAliasing.setText("Enable anti-aliasing");
		jlUserFPS.setText("Animation update rate (frames per second)");
		jlAutoFPS1.setText("Allows to choose between smooth animation");
		jlAutoFPS2.setText("and fast simulation");
		jrbAutoFPS.setText("Adaptive FPS rate");
		// Adaptive mode enables the smoothness slider and its two labels and disables the
		// fixed-rate label and slider; the fixed-mode listener below does the reverse.
		jrbAutoFPS.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jsSmoothness.setEnabled(true);
				jlAutoFPS1.setEnabled(true);
				jlAutoFPS2.setEnabled(true);
				jlUserFPS.setEnabled(false);
				jsFPS.setEnabled(false);
			}
		});
		jrbUserFPS.setText("Fixed FPS rate");
		jrbUserFPS.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jsSmoothness.setEnabled(false);
				jlAutoFPS1.setEnabled(false);
				jlAutoFPS2.setEnabled(false);
				jlUserFPS.setEnabled(true);
				jsFPS.setEnabled(true);
			}
		});

		// Keys are slider values: -100 is Smooth, 0 is Normal and 100 is Fast; a major tick
		// spacing of 100 puts ticks exactly on these three.
		Hashtable labelTable = new Hashtable();
		labelTable.put(new Integer(-100), new JLabel("Smooth"));
		labelTable.put(new Integer(0), new JLabel("Normal"));
		labelTable.put(new Integer(100), new JLabel("Fast"));
		jsSmoothness.setLabelTable(labelTable);
		jsSmoothness.setMinimum(-100);
		jsSmoothness.setMaximum(100);
		jsSmoothness.setPaintLabels(true);
		jsSmoothness.setPaintTicks(true);
		jsSmoothness.setMajorTickSpacing(100);
		jsSmoothness.setValue(0);
		ButtonGroup bgGr = new ButtonGroup();
		bgGr.add(jrbAutoFPS);
		bgGr.add(jrbUserFPS);

		labelTable = new Hashtable();
		labelTable.put(new Integer(1), new JLabel("1"));
		labelTable.put(new Integer(10), new JLabel("10"));
		labelTable.put(new Integer(20), new JLabel("20"));
		labelTable.put(new Integer(30), new JLabel("30"));
		labelTable.put(new Integer(40), new JLabel("40"));
		jsFPS.setLabelTable(labelTable);
		jsFPS.setMinorTickSpacing(1);
		jsFPS.setPaintLabels(true);
		jsFPS.setPaintTicks(true);
		jsFPS.setSnapToTicks(true);
		jsFPS.setMinimumSize(new Dimension(250, 45));
		jsFPS.setPreferredSize(new Dimension(250, 45));
		// JSlider clamps values to this range, so setFPS(60) shows 40 and setFPS(0) shows 1.
		jsFPS.setMinimum(1);
		jsFPS.setMaximum(40);
		jpButtons.setMinimumSize(new Dimension(100, 35));
		jpButtons.setPreferredSize(new Dimension(200, 35));
		//gb constraints
		GridBagConstraints gbcCons = new GridBagConstraints();
		gbcCons.fill = GridBagConstraints.BOTH;
		gbcCons.gridwidth = GridBagConstraints.REMAINDER;
		gbcCons.insets = new Insets(10, 20, 0, 20);
		panel1.add(jrbAutoFPS, gbcCons);
		gbcCons.insets = new Insets(5, 65, 0, 20);
		panel1.add(jlAutoFPS1, gbcCons);
		gbcCons.insets = new Insets(0, 65, 0, 20);
		panel1.add(jlAutoFPS2, gbcCons);
		gbcCons.insets = new Insets(5, 45, 0, 20);
		panel1.add(jsSmoothness, gbcCons);
		gbcCons.insets = new Insets(15, 20, 0, 20);
		panel1.add(jrbUserFPS, gbcCons);
		gbcCons.insets = new Insets(5, 65, 0, 20);
		panel1.add(jlUserFPS, gbcCons);
		gbcCons.insets = new Insets(5, 60, 0, 35);
		panel1.add(jsFPS, gbcCons);
		gbcCons.insets = new Insets(15, 20, 0, 20);
		panel1.add(jcbAntiAliasing, gbcCons);
		gbcCons.insets = new Insets(15, 20, 10, 20);
		panel1.add(jpButtons, gbcCons);
		getContentPane().add(panel1);
		jpButtons.add(jbOK, null);
		jpButtons.add(jbCancel, null);
		jpButtons.add(jbApply, null);

		// The mode is read from the animation here rather than in init(), and the enabled states
		// below must match it by hand because the radio listeners fire only on clicks, not on
		// setSelected.
		jrbAutoFPS.setSelected(animation.isAutoFPS());
		jrbUserFPS.setSelected(!animation.isAutoFPS());

		jsSmoothness.setEnabled(jrbAutoFPS.isSelected());
		jsFPS.setEnabled(jrbUserFPS.isSelected());
		jlUserFPS.setEnabled(jrbUserFPS.isSelected());
		jlAutoFPS1.setEnabled(jrbAutoFPS.isSelected());
		jlAutoFPS2.setEnabled(jrbAutoFPS.isSelected());
	}


	public void setAntiAliasingEnabled(boolean enable)
	{
		jcbAntiAliasing.setSelected(enable);
	}


	public void setFPS(int fps)
	{
		jsFPS.setValue(fps);
	}


	public int getFPS()
	{
		// Never below 1, the slider's minimum.
		return Math.max(1, jsFPS.getValue());
	}


	public void setSmoothness(int smoothness)
	{
		jsSmoothness.setValue(smoothness);
	}


	public int getSmoothness()
	{
		return jsSmoothness.getValue();
	}


	public boolean isAntiAliasingEnabled()
	{
		return jcbAntiAliasing.isSelected();
	}


	public boolean isAutoFPSEnabled()
	{
		return jrbAutoFPS.isSelected();
	}


	/**
	 * loads the current settings from the animation
	 */
	public void init()
	{
		// The FPS mode radio buttons are not reloaded here.
		setAntiAliasingEnabled(animation.isAntiAliasingEnabled());
		setFPS(animation.getFPS());
		setSmoothness(animation.getSmoothness());
	}

	
	/**
	 * set result (OK / Cancel)
	 */
	public void setResult(int result)
	{
		this.result = result;
	}


	/**
	 * get result (OK / Cancel)
	 */
	public int getResult()
	{
		return result;
	}


	/**
	 * save settings
	 */
	private void save()
	{
		// All four values are written whatever the mode, so the inactive slider's value is saved
		// too.
		animation.setAntiAliasingEnabled(isAntiAliasingEnabled());
		animation.setFPS(getFPS());
		animation.setSmoothness(getSmoothness());
		animation.setAutoFPS(isAutoFPSEnabled());
	}


	/**
	 * OK action performed
	 */
	void jbOK_actionPerformed(ActionEvent e) 
	{
		// The result is set before hiding, so a caller blocked in a modal show can read it once
		// control returns.
		setResult(OK_RESULT);
		save();
		hide();
	}


	/**
	 * Cancel action performed
	 */
	void jbCancel_actionPerformed(ActionEvent e) 
	{
		setResult(CANCEL_RESULT);
		// Cancel does not undo settings already written by Apply.
		hide();
	}


	/**
	 * Apply action performed
	 */
	void jbApply_actionPerformed(ActionEvent e)
	{
		// Leaves the dialog open and the result unchanged.
		save();
	}
}
