package com.xj.anylogic;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Example viewer host. It loads the runtime and a model in a class loader of its own, so that
 * Engine.isViewerActive() is true there, starts the model's main, makes the handshake and drives
 * the model through ModelStub's commands, printing each answer. The copy of this class inside that
 * loader shares ModelStub's runtime package and calls the package-private commands directly.
 * Start (the directory holding libviewerhost.so on the library path):
 *   java -Djava.library.path=DIR -cp CLASSPATH com.xj.anylogic.ModelStarter Example
 */
public class ModelStarter
{
  // the model's class loader, set in the system class loader's copy only
  static ClassLoader loader;

  public static void main( String[] args ) throws Exception
  {
    // args[0] is the model's class name; a missing argument ends in an exception.
    start( args[ 0 ] );
    // Ends the process even when threads started by the model are still alive.
    System.exit( 0 );
  }

  /**
   * The loader takes every class path entry itself; its parent, the platform loader, serves only
   * the JDK, so com.xj.*, this class and the model are loaded again inside it.
   */
  static void start( String model ) throws Exception
  {
    List<URL> urls = new ArrayList<URL>();
    for( String entry : System.getProperty( "java.class.path" ).split( File.pathSeparator ) )
      urls.add( new File( entry ).toURI().toURL() );
    // With the platform loader as parent, com.xj classes are not delegated to the application
    // loader, so this loader defines its own Engine and statics.
    loader = new URLClassLoader( urls.toArray( new URL[ 0 ] ), ClassLoader.getPlatformClassLoader() );
    // host runs on the copy of this class defined by the new loader, where loader stays null.
    loader.loadClass( ModelStarter.class.getName() ).getMethod( "host", String.class ).invoke( null, model );
  }

  // Engine.loadLibrary calls these on the system class loader's copy in viewer mode. A library
  // serves the native methods of the class loader whose class loads it, so the copy inside the
  // model's loader loads it.
  public static void loadLibraryByFilename( String file ) throws Exception
  {
    File f = new File( file );
    // Only the last path element is mapped: "DIR/viewerhost" becomes "DIR/libviewerhost.so" on
    // Linux.
    load( new File( f.getParentFile(), System.mapLibraryName( f.getName() ) ).getAbsolutePath(), true );
  }

  public static void loadLibrary( String name ) throws Exception
  {
    load( name, false );
  }

  public static void load( String name, boolean file ) throws Exception
  {
    // Only the system loader's copy has loader set; it forwards to the copy inside the model's
    // loader, where loader is null and the library is loaded.
    if( loader != null )
      loader.loadClass( ModelStarter.class.getName() ).getMethod( "load", String.class, boolean.class ).invoke( null, name, file );
    else if( file )
      System.load( name );
    else
      System.loadLibrary( name );
  }

  /**
   * Runs inside the model's loader.
   */
  public static void host( String model ) throws Exception
  {
    // the stand-in for the host's native callbacks (detachCallback, StructurePanel's callbacks)
    Engine.loadLibrary( "viewerhost" );
    // The model class is resolved through the model's loader, the one that defined this copy.
    final Method main = Class.forName( model, true, ModelStarter.class.getClassLoader() ).getMethod( "main", String[].class );
    Thread thread = new Thread( "model" )
    {
      public void run()
      {
        try
        {
          // The cast makes the array the single argument of main instead of the varargs array.
          main.invoke( null, (Object)new String[] { "--norun" } );
        }
        catch( Exception e )
        {
          // Method.invoke wraps what main threw in an InvocationTargetException, so the cause is
          // printed.
          System.out.println( "model failed: " + e.getCause() );
        }
      }
    };
    thread.start();

    ModelStub stub = ModelStub.get();
    // The handshake waits until the model reports it has started.
    while( !stub.isModelStarted() )
      Thread.sleep( 10 );
    stub.notifyModelSetupDone();

    System.out.println( "root: " + stub.getRootString() );
    ActiveObject root = Engine.getRoot();

    stub.setBreakCondition( "ta 5" );
    stub.run();
    // Blocks until the run ends at the break condition.
    waitFor( Engine.NOTIFY_RUN );
    state( "break at 5" );
    System.out.println( "structure: activities " + Arrays.toString( root.getActivitiesArray() ) + " ports "
                        + Arrays.toString( root.getPortsArray() ) + " data sets " + Arrays.toString( root.getDataSetsArray() ) );
    System.out.println( "variables: " + Arrays.toString( root.getVariablesArray() ) );
    System.out.println( "chart: " + stub.getStatechartString( root, "chart", 0 ) );
    DataSetPointsUpdate points = stub.getDataSetPoints( "root.xData", ModelStub.chartOneRun, -1, 0 );
    System.out.println( "xData: " + points.totalPointCount + " " + Arrays.toString( points.newPoints ) );

    stub.setParameter( root, "x", "0.5" );
    // resCode is read right after the call it reports on.
    System.out.println( "set x: " + stub.resCode + " x = " + stub.getInspectString( "root.x" ) );

    stub.step();
    state( "step" );
    System.out.println( "chart: " + stub.getStatechartString( root, "chart", 0 ) );

    stub.setBreakCondition( "ta" );
    stub.setModelSpeed( 10 );
    stub.run();
    // Lets the model run about 300 ms of wall time before stopping it.
    Thread.sleep( 300 );
    stub.stop();
    waitFor( Engine.NOTIFY_RUN );
    state( "stop" );

    stub.getStructureFrame( "root" );
    stub.showStructureFrame( "root", true );
    // The window's visibility shows whether showStructureFrame took effect.
    System.out.println( "structure window shown: " + stub.getStructureFrame( "root" ).isVisible() );

    // A name that does not exist, to show the error result in resCode and resErrorString.
    stub.setBreakpoint( "root.nosuch", true );
    System.out.println( "root.nosuch: " + stub.resCode + " " + stub.resErrorString );

    stub.restart();
    state( "restart" );

    stub.terminate();
    // Waits for the model's main to return after terminate.
    thread.join();
    System.out.println( "terminated" );
  }

  // Polls as the host does until the engine sends the notification code.
  static void waitFor( int code )
  {
    // Busy-polls without sleeping; any code other than the awaited one is dropped.
    while( ModelStub.get().waitForRunNotify() != code )
      ;
  }

  static void state( String after ) throws Exception
  {
    ModelStub stub = ModelStub.get();
    stub.updateFields();
    // private, with no getter: a native host reads it through JNI
    Field time = ModelStub.class.getDeclaredField( "time" );
    // The field is private, so reflection needs this before reading it.
    time.setAccessible( true );
    System.out.println( after + ": status " + stub.status + " time " + time.get( stub ) + " step " + stub.step
                        + " repetition " + stub.repetition + " selected " + stub.selected );
  }
}
