/*
 * Runs a model inside an applet. start() refuses a second use in the same VM or a running engine
 * that already has a root; otherwise it puts an AnimationPanel and its toolbar in the content
 * pane, registers the panel with Engine and starts a Runner thread. Runner finds the static
 * main(String[]) of the class named by the "Root" parameter and invokes it. stop() terminates the
 * engine, joins that thread and deletes the engine. Any failure replaces the applet's content with
 * a text area showing the message and stack trace.
 */
package com.xj.anylogic.animation;

import com.xj.anylogic.Engine;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JTextArea;

@SuppressWarnings("serial")
public class AnimationApplet extends JApplet {

  public void start() 
  {
    synchronized (getClass())
    {
      // The static flag allows one start per loaded class, and disabled makes a refused applet's
      // stop() return without touching the engine that is already running.
      if (hasAlreadyBeenUsed || Engine.get()!=null && Engine.getRoot()!=null) 
      {
        showException("Error: The applet cannot start." +
          "\nThere is another copy of the AnyLogic Engine running in this Java VM.",
          null);
        disabled=true;
        return;
      }
      hasAlreadyBeenUsed = true;

      super.init();

      getContentPane().setLayout(new BorderLayout());

      animation=new AnimationPanel(this);
      Engine.get(); //to force construction 
      Engine.setAnimation(animation);

      getContentPane().add(animation.getToolbar(),BorderLayout.NORTH);
      getContentPane().add(animation,BorderLayout.CENTER);

      validate();
      repaint();

      // The model runs on its own thread so start() returns at once.
      modelRunner=new Thread(new Runner());
      modelRunner.setName("AnyLogic applet main model thread");
      modelRunner.start();
    }
  }

  public void stop() 
  {
    synchronized (getClass())
    {
      if (disabled) 
        return;
      
      Engine.terminate();
      AnimationPanel.joinThread(modelRunner);
      modelRunner=null;
      //release all internal fields
      Engine.deleteEngine();
    }
  }

  Image readImage(String name) 
  {
    // Class-loader resource names use '/', so "img\a.png" becomes "img/a.png".
    String fname=name.replace('\\','/');
    return (getImage(getClass().getClassLoader().getResource(fname)));
  }

  Image readImage(URL url) 
  {
    return (getImage(url));
  }

  private class Runner implements Runnable 
  {
    public void run() 
    {
    	String root = "<unknown>";
    	try
    	{
    		//get root class name from the applet parameter
    		try 
    		{
    			root=getParameter("Root");
    		}
    		catch(Throwable t)
    		{
    			showException("Error: The applet cannot start."+
    					"\nJava Plug-in probably uses incorrect version of JRE."+
    					"\nPlease review Java Plug-in settings.",t);
    			return;
    		}
    		if (root==null)
    		{
    			showException("Error: The applet cannot start."+
    					"\nThe root object is not specified."+
    					"Please specify the \"Root\" parameter of the applet.",null);
    			return;
    		}

    		Method mainMethod=null;
    		try
    		{
    			String args[]={""};
    			// getDeclaredMethod finds only a main declared by the root class itself, not an
    			// inherited one; args.getClass() is String[].class.
    			mainMethod= Class.forName(root).getDeclaredMethod("main",args.getClass());
    		}
    		catch(Throwable t)
    		{
    			String str="Error: The applet cannot start."+
    			"\nUnable to instantiate the \""+root+"\" class.";
    			showException(str,t);
    			return;
    		}
    		//run the main method of the root class
    		synchronized (getClass()) 
    		{
    			// Inside Runner, getClass() returns Runner's class, so this lock is not the one
    			// start and stop hold; main must be static because the receiver passed is null.
    			mainMethod.invoke(null,new Object[]{new String[0]});
    		}
		} 
    	catch (ThreadDeath t) 
		{
    		/* nothing */
		}
        catch (InvocationTargetException ex)
        {
        	// Exceptions thrown by main arrive wrapped, so the wrapped cause is what gets shown.
        	showException("Error: The model has stopped due to an error.",ex.getTargetException());
        }
        catch (Throwable t) 
		{
        	showException("Error: The applet cannot start due to unknown error.",t);
		}
      }
  }

  private AnimationPanel animation=null;
  private Thread modelRunner=null;

  private static boolean hasAlreadyBeenUsed=false;
  private boolean disabled=false;

  /**
   * utility function: display throwable to the user.
   */
  private void showException(String info, Throwable t)
  {
      if (t != null) {
        StringWriter str = new StringWriter();

        t.printStackTrace(new PrintWriter(str,true));
        info += "\n\nError details:\n" + str;
      }

      System.out.println(info);
      // The animation panel is removed as well, so the message fills the whole applet.
      this.getContentPane().removeAll();

      JTextArea infoField = new JTextArea(info);

      infoField.setBackground(Color.LIGHT_GRAY);
      infoField.setEditable(false);
      infoField.setLineWrap(true);
      getContentPane().add(infoField);
      validate();
      repaint();
  }
}
