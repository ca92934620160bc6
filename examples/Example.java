/*
 * Runs a model in which x decays under a differential equation while a timer feeds jobs to a
 * statechart, and shows both in an animation. The engine reads and writes x through xRef. A timer
 * records x into xData and sends a message from out to in. The statechart consumes that message to
 * go Busy and returns to Idle after 2 time units. On each update the animation group reads x and
 * the chart's state, and its slider writes k.
 */
import com.xj.anylogic.*;
import com.xj.anylogic.animation.*;
import java.awt.Color;

/**
 * Example model: x decays as dx/dt = -k*x. A timer sends a job to the port every 3 time units;
 * the statechart goes busy when a job arrives and back to idle after a timeout of 2. A slider
 * changes k. Run: see the README.
 */
public class Example extends ActiveObject
{
  public double x;
  public double k = 0.1;
  VariableRefDouble xRef = new VariableRefDouble()
  {
    public double getDoubleValue() { return x; }
    public void setDoubleValue( double v ) { x = v; }
  };
  TimedDataSet xData;
  PortQueuing in;
  Port out;
  Chart chart;
  ShapeSlider slider;
  ChartIndicator xChart;

  public void create()
  {
    x = 1;
    xRef.setup( this, "x", false );
    xData = new TimedDataSet();
    xData.setup( this, "xData" );
    xChart.setObservable( xData ); // the animation is set up before create()
    in = new PortQueuing( this, "in" );
    out = new Port( this, "out" );
    // Linking is two-way, and in queues what it receives, so each send from out adds one message
    // to in's queue.
    out.connect( in );
    chart = new Chart();
    startThread( chart, "chart" );
    StaticTimer gen = new StaticTimer( this )
    {
      // TimedDataSet stamps each value with Engine.getTime(), so every point carries the firing
      // time.
      public void action() { xData.add( x ); out.send( "job" ); restart(); }
    };
    gen.setName( "gen" );
    gen.restart( 3 );
  }

  protected void getEquations()
  {
    // k is read on every evaluation, so a slider change takes effect at once; with k = 0.1 the
    // exact solution gives x ≈ 0.74 at t = 3.
    addDE( xRef, new DoubleFunction() { public double value() { return -k * x; } } );
  }

  public Group createAnimation()
  {
    return new Group()
    {
      ShapeOval ball = new ShapeOval( 20, 100, 10 );
      ShapeRect state = new ShapeRect( 20, 20, 120, 40 );
      ShapeText label = new ShapeText();

      public void setup()
      {
        super.setup();
        setSize( 400, 300 );
        add( state );
        add( ball );
        label.setPos( 30, 45 );
        add( label );
        add( new ShapeLine( 20, 120, 380, 120 ) );
        slider = new ShapeSlider()
        {
          public void action() { k = getDoubleValue(); }
        };
        slider.setPos( 20, 140 );
        slider.setSize( 150, 30 );
        // The slider can only set k within 0..1.
        slider.setBounds( 0, 1 );
        slider.setValue( k );
        add( slider );
        xChart = new ChartIndicator();
        add( xChart );
        xChart.setPos( 200, 140 );
        xChart.setSize( 180, 120 );
        xChart.setWindowSize( 20 );
        xChart.setBounds( 0, 1 );
      }

      public void update()
      {
        super.update();
        // x in 0..1 maps to 20..380 px along the line drawn at y = 120, so x = 0.5 puts the ball
        // at 200.
        ball.setX( 20 + 360 * x );
        boolean busy = chart.isStateActive( Chart.BUSY );
        state.setFillColor( busy ? Color.orange : Color.lightGray );
        label.setText( busy ? "Busy" : "Idle" );
      }
    };
  }

  class Chart extends Statechart
  {
    static final int INIT = 0, IDLE = 1, BUSY = 2, T_IN = 3, T_DONE = 4;

    protected Node[] getNodes()
    {
      // The last two arguments of a transition are its source and target; the initial marker leads
      // into Idle.
      return new Node[] {
        new Node( INIT, eInitialMarker, "init", eRoot, -1, IDLE ),
        new Node( IDLE, eState, "Idle", eRoot ),
        new Node( BUSY, eState, "Busy", eRoot ),
        new Node( T_IN, eTransition, "gotJob", eRoot, IDLE, BUSY ),
        new Node( T_DONE, eTransition, "done", eRoot, BUSY, IDLE ) };
    }

    protected void calculate( int node, int kind )
    {
      // gotJob fires on a message at in; the action below removes it, otherwise it would stay
      // queued.
      if( kind == eTrigger && node == T_IN ) nodeTrigger( in );
      // done fires 2 time units after Busy is entered.
      if( kind == eTrigger && node == T_DONE ) nodeTrigger( 2.0 );
      if( kind == eAction && node == T_IN ) in.get();
      if( kind == eEntryAction && ( node == BUSY || node == IDLE ) )
        traceln( getNodeName( node ) + " at " + Engine.getTime() + " x=" + x );
    }
  }

  public static void main( String[] args )
  {
    Engine.setRoot( new Example() );
    // The engine stops at model time 20.
    Engine.setStopConditionTime( 20 );
    Engine.setRealTimeMode( true );
    Engine.setRealTimeScale( 2 );
    Engine.start( args );
  }
}
