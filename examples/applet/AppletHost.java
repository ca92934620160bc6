/*
 * Hosts an AnimationApplet outside a browser by acting as both its stub and its context. The
 * constructor puts the applet in a frame and shows it, then calls init and start. Closing the
 * frame calls stop before the frame is disposed. Only the "Root" parameter is answered, from the
 * first program argument or "Example". Both base URLs point at the class path root, and the other
 * context services do nothing or return null.
 */
package applet;

import com.xj.anylogic.animation.AnimationApplet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JFrame;

/**
 * Does the browser's part for AnimationApplet: puts it in a frame, passes the "Root" parameter
 * (the class whose main starts the model), calls init and start, and stop when the frame closes.
 * Run: see the README.
 */
public class AppletHost implements AppletStub, AppletContext
{
  String root;
  AnimationApplet applet = new AnimationApplet();
  JFrame frame = new JFrame( "Applet" );

  public AppletHost( String root )
  {
    this.root = root;
    // The stub is set before init, so getParameter("Root") during init reaches this host.
    applet.setStub( this );
    frame.add( applet );
    frame.setSize( 640, 480 );
    frame.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
    frame.addWindowListener( new WindowAdapter()
    {
      public void windowClosing( WindowEvent e ) { applet.stop(); }
    } );
    frame.setVisible( true );
    applet.init();
    applet.start();
  }

  public static void main( String[] args )
  {
    new AppletHost( args.length > 0 ? args[ 0 ] : "Example" );
  }

  // AppletStub
  public String getParameter( String name ) { return name.equals( "Root" ) ? root : null; }
  /**
   * The applet is reported active even after stop.
   */
  public boolean isActive() { return true; }
  public URL getDocumentBase() { return getCodeBase(); }
  /**
   * The class path root also serves as the document base.
   */
  public URL getCodeBase() { return getClass().getResource( "/" ); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize( int width, int height ) {}

  // AppletContext
  public Image getImage( URL url ) { return Toolkit.getDefaultToolkit().getImage( url ); }
  public AudioClip getAudioClip( URL url ) { return null; }
  public Applet getApplet( String name ) { return null; }
  /**
   * Only the hosted applet is listed; getApplet by name finds none.
   */
  public Enumeration<Applet> getApplets() { return Collections.enumeration( Collections.singleton( (Applet)applet ) ); }
  public void showDocument( URL url ) {}
  public void showDocument( URL url, String target ) {}
  public void showStatus( String status ) {}
  public void setStream( String key, InputStream stream ) {}
  public InputStream getStream( String key ) { return null; }
  public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
