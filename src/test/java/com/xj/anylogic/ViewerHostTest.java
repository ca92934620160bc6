package com.xj.anylogic;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import javax.swing.JOptionPane;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The example viewer host runs the example model in a class loader of its own and drives it
 * through ModelStub's commands; libviewerhost must be on java.library.path.
 */
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
public class ViewerHostTest
{
  @Test
  @Order( 1 )
  void hostDrivesExampleModel() throws Exception
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Autoflush, so everything the host prints reaches buf.
    System.setOut( new PrintStream( buf, true ) );
    try
    {
      ModelStarter.start( "Example" );
    }
    finally
    {
      // Restored even if the host throws.
      System.setOut( out );
    }
    String s = buf.toString();
    // Echoed so the host's output still shows in the test log.
    out.print( s );
    // The host ends lines with "\n", not CRLF.
    assertTrue( s.contains( "root: root Example\n" ), s );
    assertTrue( s.contains( "time 5.0 step 4 repetition 1 selected root.chart.done\n" ), s );
    assertTrue( s.contains( "structure: activities [S chart, T gen] ports [in QueueSize=0, out] data sets [xData]" ), s );
    assertTrue( s.contains( "variables: [x O S 0.60653" ), s );
    assertTrue( s.matches( "(?s).*chart: \\d+ S Example\\$Chart Busy done\n.*" ), s );
    assertTrue( s.contains( "xData: 1 [3.0, 0.7408" ), s );
    assertTrue( s.contains( "set x: 100 x = 0.5\n" ), s );
    assertTrue( s.matches( "(?s).*step: status \\d time 5.0 .*\nchart: \\d+ S Example\\$Chart Idle .*" ), s );
    // The stop time must not be 5.0, so the model ran on after the step.
    assertTrue( s.matches( "(?s).*stop: status 4 time (?!5\\.0 )\\d+\\.\\d+ .*" ), s );
    assertTrue( s.contains( "structure window shown: true\n" ), s );
    assertTrue( s.contains( "root.nosuch: 401 Object 'root.nosuch' not found\n" ), s );
    assertTrue( s.contains( "restart: status 4 time 0.0 step 0 repetition 2 " ), s );
    assertTrue( s.endsWith( "terminated\n" ) && !s.contains( "model failed" ), s );
  }

  /**
   * In the loader of the example hosted above, which holds libviewerhost: a model destroyed after
   * a message dialog that had no window to own it, whose hidden owner frame is not a JFrame.
   */
  @Test
  @Order( 2 )
  void destroyAfterParentlessMessage() throws Exception
  {
    // Runs after hostDrivesExampleModel. Loaded through that loader, Engine in destroyAfterMessage
    // resolves to the example's classes.
    ModelStarter.loader.loadClass( ViewerHostTest.class.getName() ).getMethod( "destroyAfterMessage" ).invoke( null );
  }

  public static void destroyAfterMessage()
  {
    Engine.deleteEngine();
    Engine.setRoot( new ActiveObject() );
    // With no root frame set, this creates the shared hidden frame used to own dialogs that have
    // no parent.
    JOptionPane.getRootFrame(); // the owner JOptionPane gives a message dialog with no parent
    // Destroy has to cope with that owner frame.
    Engine.engine.doDestroyModel();
  }
}
