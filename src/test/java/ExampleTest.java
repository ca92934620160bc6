/*
 * Runs Example.main with standard output captured, then checks that each printed Idle or Busy line
 * carries x close to exp(-0.1 t) and that the states appear in the expected order.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class ExampleTest
{
  @Test
  void exampleRunsToStopTime()
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut( new PrintStream( buf, true ) );
    try
    {
      assertTimeoutPreemptively( java.time.Duration.ofSeconds( 60 ), () -> Example.main( new String[0] ) );
    }
    finally
    {
      // Restored in finally so that a timeout or exception does not leave later tests writing into
      // the buffer.
      System.setOut( out );
    }
    List<String> states = new ArrayList<>();
    Matcher m = Pattern.compile( "(Idle|Busy) at (\\S+) x=(\\S+)" ).matcher( buf.toString() );
    while( m.find() )
    {
      double t = Double.parseDouble( m.group( 2 ) );
      states.add( m.group( 1 ) + "@" + t );
      // For example, the line at t = 3.0 must show x within 1e-4 of exp(-0.3), about 0.7408.
      assertEquals( Math.exp( -0.1 * t ), Double.parseDouble( m.group( 3 ) ), 1e-4 );
    }
    // a message every 3 time units makes it busy, the timeout of 2 makes it idle again
    assertEquals( List.of( "Idle@0.0", "Busy@3.0", "Idle@5.0", "Busy@6.0", "Idle@8.0", "Busy@9.0", "Idle@11.0",
        "Busy@12.0", "Idle@14.0", "Busy@15.0", "Idle@17.0", "Busy@18.0" ), states );
  }
}
