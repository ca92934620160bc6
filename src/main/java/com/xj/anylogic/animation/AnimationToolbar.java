/*
 * Builds a horizontal Swing control strip for a running model and sends its input to the static
 * Engine. The constructors only store the panel and the optional applet, so init must run next to
 * create the widgets and capture the base time scale. Button clicks go through actionPerformed.
 * Slider moves reach stateChanged, which applies the new speed on its own thread, while
 * updateToolbar pushes engine state back into the slider. The shared updatingToolbar flag and this
 * object's monitor keep these two directions from triggering each other.
 */
package com.xj.anylogic.animation;

import com.xj.anylogic.Engine;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class AnimationToolbar extends JPanel implements ActionListener, ChangeListener
{
    /**
     * Moves the slider to match the engine. Outside real-time mode it jumps to 10 ("VT"). In
     * real-time mode it keeps any other value but moves 10 back to 4 ("x1"). It also rebases scale
     * on the engine's current real-time scale, and it needs init to have created the slider.
     */
    public synchronized void updateToolbar()
    {
        if (this.updatingToolbar) return;

    	// The flag is raised before setValue, so the change event that setValue fires returns at
    	// once in stateChanged instead of writing the value back to the engine.
    	this.updatingToolbar = true;
    	this.scale = 1000.0/Engine.getRealTimeScale();
    	if (Engine.isRealTimeMode()) {
    		if (this.sliderSpeed.getValue() == 10) this.sliderSpeed.setValue(4);
    	} else {
    		this.sliderSpeed.setValue(10);
    	}
    	this.updatingToolbar = false;
    }

    public void init()
    {
    	this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    	// stateChanged divides by this later, so slider speeds are relative to the engine scale
    	// seen here or at the last updateToolbar.
    	this.scale = 1000.0/Engine.getRealTimeScale();

        //Run
        this.buttonRun = new JButton();
        this.buttonRun.setActionCommand("xj.applet.run");
        this.buttonRun.addActionListener(this);
        this.buttonRun.setToolTipText("Run");
        this.buttonRun.setMargin(new Insets(4, 4, 4, 4));
        this.buttonRun.setRolloverEnabled(true);
        this.add(this.buttonRun);
        //Pause
        this.buttonPause = new JButton();
        this.buttonPause.setActionCommand("xj.applet.pause");
        this.buttonPause.addActionListener(this);
        this.buttonPause.setToolTipText("Pause");
        this.buttonPause.setMargin(new Insets(4, 4, 4, 4));
        this.add(this.buttonPause);
        //Restart
        this.buttonRestart = new JButton();
        this.buttonRestart.setActionCommand("xj.applet.restart");
        this.buttonRestart.addActionListener(this);
        this.buttonRestart.setToolTipText("Reset");
        this.buttonRestart.setMargin(new Insets(4, 4, 4, 4));
        this.add(this.buttonRestart);
        //Slider
        sliderSpeed = new JSlider(JSlider.HORIZONTAL, 0,10,Engine.isRealTimeMode() ? 4 : 10);
        // Fixed 120 by 32 size, so BoxLayout keeps the slider at that width.
        sliderSpeed.setMinimumSize(new Dimension(120,32)); sliderSpeed.setPreferredSize(new Dimension(120,32)); sliderSpeed.setMaximumSize(new Dimension(120,32));
        sliderSpeed.setPaintLabels(true);
        sliderSpeed.setMajorTickSpacing(1);
        sliderSpeed.setSnapToTicks(true);
        this.add(sliderSpeed);
        sliderSpeed.setToolTipText("Model Speed");
        // Only even values get labels, but snapping to every integer also allows the unlabelled
        // odd values. Value 10 turns real-time mode off, and values 0 to 9 index the speed table
        // in stateChanged.
        Hashtable<Integer,JLabel> labels = new Hashtable();
        labels.put(new Integer(10), new JLabel("VT"));
        labels.put(new Integer( 8), new JLabel("x5"));
        labels.put(new Integer( 6), new JLabel("x2"));
        labels.put(new Integer( 4), new JLabel("x1"));
        labels.put(new Integer( 2), new JLabel("1/2"));
        labels.put(new Integer( 0), new JLabel("1/5"));
        sliderSpeed.setLabelTable(labels);
        // Re-reads the installed table and gives each label component a smaller font.
        Dictionary labels2 = sliderSpeed.getLabelTable();
        if (labels2 != null) {
        	for (Enumeration e = labels2.keys(); e.hasMoreElements();){
        		Component label = (Component) labels2.get(e.nextElement());
           		label.setFont(new Font("Tahoma", Font.PLAIN, 11));
        	}
        }
        // The listener is added after the initial value is set, so setup does not fire
        // stateChanged.
        sliderSpeed.addChangeListener(this);
        //Settings (Options)
        this.buttonOptions = new JButton();
        this.buttonOptions.setActionCommand("xj.applet.options");
        this.buttonOptions.addActionListener(this);
        this.buttonOptions.setToolTipText("Settings");
        this.buttonOptions.setMargin(new Insets(4, 4, 4, 4));
        this.add(this.buttonOptions);
        // The empty panel has no fixed maximum size, so BoxLayout can give it the spare width
        // between the options and logo buttons.
        this.splitter = new JPanel();
        this.add(this.splitter);
        //Show website (Logo)
        this.buttonLogo = new JButton();
        this.buttonLogo.setActionCommand("xj.applet.url");
        this.buttonLogo.addActionListener(this);
        this.buttonLogo.setToolTipText("Open Vendor Home Page");
        this.buttonLogo.setBorderPainted(false);
        this.buttonLogo.setMargin(new Insets(4, 4, 4, 4));
        buttonLogo.setMinimumSize(new Dimension(92,32)); buttonLogo.setPreferredSize(new Dimension(92,32)); buttonLogo.setMaximumSize(new Dimension(92,32));
        buttonLogo.setFocusable(false);
        this.add(this.buttonLogo);
        // Icons are looked up relative to this class's package. Any failure is logged and the
        // buttons stay without icons.
        try
        {
        	Class clazz = this.getClass();
            this.buttonRestart.setIcon(new ImageIcon(clazz.getResource("restart.png")));
            this.buttonPause.setIcon(new ImageIcon(clazz.getResource("pause.png")));
            this.buttonRun.setIcon(new ImageIcon(clazz.getResource("run.png")));
            this.buttonOptions.setIcon(new ImageIcon(clazz.getResource("options.png")));
            this.buttonLogo.setIcon(new ImageIcon(clazz.getResource("appletlogo.png")));
        } catch (Throwable ex) {
            System.out.println("Unable to load toolbar icons: " + ex);
            ex.printStackTrace();
        }  
    }

    /**
     * Dispatches on the command strings set in init. With a viewer active, run, pause and restart
     * become codes 101, 102 and 103 sent through notifyRun; otherwise the matching static Engine
     * method is called.
     */
    public void actionPerformed(ActionEvent event)
    {
        //Run
        if(event.getActionCommand().equals("xj.applet.run")){
        	if (Engine.isViewerActive()) {
	            Engine.get().notifyRun(101); // run command
        	} else {
	            Engine.run();
        	}
        } else if(event.getActionCommand().equals("xj.applet.pause")){
            //Pause
        	if (Engine.isViewerActive()) {
	            Engine.get().notifyRun(102); // pause command
        	} else {
	            Engine.stop();
        	}
        } else if(event.getActionCommand().equals("xj.applet.restart")){
            //Restart
        	if (Engine.isViewerActive()) {
	            Engine.get().notifyRun(103); // restart command
        	} else {
	            Engine.restart();
        	}
        } else if(event.getActionCommand().equals("xj.applet.options")){
            //Options
        	showOptions();
        } else if (event.getActionCommand().equals("xj.applet.url")){
        	URL url = null;
        	try {
        		url = new URL("http://www.vendor.example");
        	} catch (MalformedURLException ex) {
        		url = null;
        	}
        	// Opens the page only when the applet constructor was used; after the one-argument
        	// constructor a logo click does nothing.
        	if (applet != null && url != null) applet.getAppletContext().showDocument(url, "_blank");
        }
    }

    /**
     * Creates a new settings dialog for the animation panel on each call, shows it, then disposes
     * it.
     */
    public void showOptions()
    {
    	AnimationOptionsDialog options = new AnimationOptionsDialog(this.animation, "Settings", true);
    	options.init();
    	options.show();
    	options.dispose();
    }
    
    /**
     * Events raised while updateToolbar sets the slider are ignored. Otherwise the work runs on a
     * new thread, so the Swing event thread is not held while the engine is locked.
     */
    public synchronized void stateChanged(ChangeEvent ce)
    {
        if (AnimationToolbar.this.updatingToolbar) return;
    	new Thread("AnyLogic toolbar's event processing") {
    		public void run() {
    	    	try {
    	    		// Updates stay locked until the finally block, which unlocks them even if a
    	    		// setter throws.
    	    		Engine.get().lockUpdates(); 
    		        synchronized(AnimationToolbar.this) { // to avoid slider update while we are doing hard cmd
		    	        // Checked again under the monitor, because updateToolbar may have run
		    	        // between the outer check and this thread starting.
		    	        if (AnimationToolbar.this.updatingToolbar) return;
		    	        AnimationToolbar.this.updatingToolbar = true;
		    	        if(AnimationToolbar.this.sliderSpeed.getValue() >= 10){
		    	        	// real time off
		    	        	Engine.setRealTimeMode(false);
		    	        }else{
		    	        	// The new scale is the base real-time scale divided by speed. With a
		    	        	// base of 1000 (scale 1), slider 4 gives speed 1 and 1000, slider 8
		    	        	// gives 0.2 and 5000, and slider 0 gives 5 and 200.
		    	        	double[] speed = {5d, 3.0d, 2.0d, 1.5d, 1.0d, 0.6666666666666666d, 0.5d, 0.3333333333333333d, 0.2d, 0.1d};
		    	        	Engine.setRealTimeScale(1000/(scale*speed[AnimationToolbar.this.sliderSpeed.getValue()]));
		    	        	Engine.setRealTimeMode(true);
		    	    	}
		    	        Engine.resetTime();
		    	        AnimationToolbar.this.updatingToolbar = false;
    		        }
    	    	} finally {
    	    		Engine.get().unlockUpdates();
    	    	}
    		}
    	}.start();
    }

    public void setAnimation(AnimationPanel animation)
    {
    	this.animation = animation;
    }
    
    public AnimationPanel getAnimation()
    {
    	return this.animation;
    }
    
    public AnimationToolbar(AnimationPanel animation)
    {
    	super();
    	this.animation = animation;
    }
    
    public AnimationToolbar(AnimationPanel animation, Applet applet)
    {
    	super();
    	this.animation = animation;
    	this.applet = applet;
    } 
    
    private JButton buttonRun = null;
    private JButton buttonPause = null;
    private JButton buttonRestart = null;
    JSlider sliderSpeed = null;
    private JButton buttonOptions = null;
    private JPanel splitter = null;
    private JButton buttonLogo = null;
    
    /**
     * Equals 1000 divided by the engine's real-time scale; set in init and updateToolbar.
     */
    double scale = 0d;
    
    private AnimationPanel animation = null;
    private Applet applet = null;
    
    /**
     * True while updateToolbar or the slider thread is changing the slider or the engine speed.
     */
    boolean updatingToolbar = false;
}
