/*
 * Runs a simulation model through one shared Engine instance that the static methods reach. Other
 * threads queue run, stop and quit commands in commandEvent, and the engine thread's commandLoop
 * turns a run command into doRun, which calls doStep until a break condition, a pending command or
 * the end of the replication. Each step either lets one chosen ready thread act or, with none
 * chosen, has the time manager integrate the equations up to the next delayed thread, stop time or
 * hook event. Model state is guarded by a first-come, first-served mutex taken around every step
 * and every initialisation. The class also parses command-line options and system variables,
 * manages the animation and structure windows, and loads native libraries.
 */
package com.xj.anylogic;

import com.xj.anylogic.animation.Animation3DPanel;
import com.xj.anylogic.animation.AnimationPanel;
import com.xj.anylogic.animation.Group;
import com.xj.anylogic.animation.StructurePanel;
import com.xj.random.Distr;
import com.xj.solvers.Equation;
import com.xj.solvers.Variable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The constructor is private, so the only instances come from the static initialiser and from
 * ensureEngine.
 */
public class Engine
{

  /**
   * Indexes into breakConds, and BC_MAX is the array length; the constructor and addBreakObject
   * fill the BC_OBJECT_CHANGE slot.
   */
  static final int BC_TIME     = 0;
  static final int BC_STEP          = 1;
  static final int BC_OBJECT_CHANGE = 2;
  static final int BC_MAX           = 3;

  static final int RSC_TIME = 1;
  static final int RSC_DATASET = 2;
  static final int RSC_VARIABLE = 3;

  static final int SSC_NUMREPL = 1;
  static final int SSC_DATASET = 2;

  /**
   * Bits in flags, set by parseArgs from --norun and --debug.
   */
  static final int FLAG_NORUN       = 1;
  static final int FLAG_DEBUG       = 2;

  /**
   * Commands carried by commandEvent. commandLoop acts on RUN and QUIT. A STOP only wakes the
   * loop, and its presence in the queue ends doRun's stepping loop.
   */
  static final int COMMAND_IDLE = 0;
  static final int COMMAND_RUN  = 1;
  static final int COMMAND_QUIT = 2;
  static final int COMMAND_STOP = 3;

  /**
   * Variant values passed to setSelectedPath when no thread is picked.
   */
  static final int THREAD_NOT_SELECTED  = -1;
  static final int THREAD_ALL_SUSPENDED = -2;

  /**
   * FINISHED and ERROR are final for a replication: doStep, simpleRun, simpleStop, finish and
   * nextReplication return early in them, and only reinitModel sets NORMAL again.
   */
  static final int STATUS_NORMAL     = 0;
  static final int STATUS_BREAKPOINT = 1;
  static final int STATUS_FINISHED   = 2;
  static final int STATUS_ERROR      = 3;

  /**
   * Codes passed to stub.notifyRun to report the run state.
   */
  static final int NOTIFY_EXIT              = -1;
  static final int NOTIFY_RUN               = 1;
  static final int NOTIFY_USERCONTROL_RUN   = 101;
  static final int NOTIFY_USERCONTROL_STOP  = 102;
  static final int NOTIFY_USERCONTROL_RESTART = 103;
  static final int NOTIFY_OBJECT_DESTROY  = 104;

  public static final int SCHEDULING_FIFO     = 0;
  public static final int SCHEDULING_RANDOM   = 1;

  /**
   * Chosen in selectPath: RANDOM picks a ready event weighted by each thread's event count, and
   * FIFO takes the first thread in list order.
   */
  private int schedulingDiscipline = SCHEDULING_RANDOM;

  boolean checkPredicates = true;          // enabled/disabled predicates on variable changes

  int status        = STATUS_NORMAL;

  int flags         = 0;

  /**
   * Ready threads may be chosen to step. Suspended threads with a finite readyTime go to
   * threadsDelayed, and those with an infinite one go to threadsSuspended (see
   * addSuspendedThread).
   */
  ThreadsList       threadsReady     = new ThreadsList();
  ThreadsSorted     threadsDelayed   = new ThreadsSorted();
  ThreadsList       threadsSuspended = new ThreadsList();

  /**
   * Set together by setSelectedPath. readyToStep true means doStep uses chosenThread without
   * selecting again. A null chosenThread means the next step advances time instead.
   */
  ThreadBase        chosenThread     = null;
  boolean           readyToStep      = false;
  IntegratorManager timeManager      = new IntegratorManager();
  ThreadBase        currentThread    = null;
  /**
   * Counts each discrete thread step, and counts a run of back-to-back continuous time steps as
   * one (see mergeTimeSteps).
   */
  long              currentStep      = 0;

  ActiveObject      root = null;

  Vector            requests = new Vector();

  Mutex             updateMutex = new Mutex();

  ListenServer      listenServer = null;

  ModelStub         stub          = new ModelStub();

  String            message      = null;

  boolean           running      = false;

  Event  commandEvent    = new Event();
  Event  restartDoneEvent  = new Event();

  String password        = null;

  Set breakObjects = new HashSet();

  boolean           equationsChanged       = false;

  /**
   * Number of replications started; execute increments it and executeAll resets it to 0.
   */
  long              repetition = 0;

  /**
   * Statecharts registered by startThread and not yet started; initNewStatecharts drains this
   * list.
   */
  List              newStatecharts = new LinkedList();

  int               serverPort = -1;
  /**
   * Taken from the animation panel in recalcPrecision, or positive infinity without one.
   */
  double            datasetPrecision = Double.POSITIVE_INFINITY;

  double            varVariablePrec = 0.1;
  /**
   * Holds 1000 divided by the user's scale, so a scale of 2 is stored as 500.
   */
  double            varRealTimeScale = 1000.0;
  boolean           varRealTimeMode = false;

  boolean           nextReplication = false;

  boolean           userRestart = false;
  boolean           restarting = false;

  boolean           terminating = false;

  /**
   * A negative value means no stop time; setSysVar("stoptime") accepts only values of 0 or more.
   */
  double            stopTime = -1.0;
  /**
   * Incremented once per makeStep, so getStamp tells apart values computed in different steps.
   */
  long              stamp = 1;
  boolean           modelInitialized = false;
  long              varMaxRealTimeStep = 200;
  boolean           modelStarted = false;

  Event setupDoneEvent = new Event();

  List              runResults = new ArrayList();
  /**
   * The default experiment takes the root out of the engine before handing it to runModel, so
   * engine.root stays null until something sets it again.
   */
  Experiment        experiment;
  {
    experiment = new SimulationExperiment()
    {
      public void runExperiment()
      {
        ActiveObject root = Engine.this.root;

        Engine.this.root = null;

        runModel(root);
      }
    };
  }

  /**
   * True after a continuous time step has been counted, so that further time steps add nothing to
   * currentStep until a thread step clears the flag.
   */
  boolean mergeTimeSteps  = false;

  /**
   * Fixed seed 1 gives the same sequence on each launch unless the seed system variable changes
   * it; start passes this generator to Distr as its default.
   */
  private Random randomGenerator = new Random(1);
  private String[] arguments = null;

  StepHook stepHook = null;
  private boolean externalEvent = false;

  /**
   * Equation lists refilled by root.collectEquations and handed to timeManager.setEquations.
   */
  List mathDL = new ArrayList();
  List mathAL = new ArrayList();
  List mathFL = new ArrayList();
  List mathIL = new ArrayList();

  /**
   * isActive may change the condition's own state (advance a target or consume a signal), so it
   * must be called only once per check.
   */
  interface BreakCondition
  {
    boolean isActive();
  }

  /**
   * With relative true, it fires once the global step reaches step; with relative false, it fires
   * every step steps counted from now.
   */
  static class BreakStepExceeded implements BreakCondition
  {
    long step, interval;

    /**
     * Example: at step 10, new BreakStepExceeded(5, false) gives interval 5 and target 15; at step
     * 15 it fires and moves the target to 20.
     */
    public BreakStepExceeded( long step, boolean relative )
    {
      this.interval = relative ? -1 : step;
      this.step = relative ? step : getStep() + step;
    }

    /**
     * A negative interval marks a one-shot target; after it has passed, every later check keeps
     * returning true.
     */
    public boolean isActive()
    {
      if( getStep() >= step )
      {
        if( interval >= 0 )
        {
          step += interval;
        }

        return true;
      }

      return false;
    }
  }

  /**
   * Same scheme as BreakStepExceeded, on model time: relative true fires once at the given time,
   * and relative false fires every time units from now.
   */
  static class BreakTimeExceeded implements BreakCondition
  {
    double time, interval;

    public BreakTimeExceeded( double time, boolean relative )
    {
      this.interval = relative ? -1 : time;
      this.time = relative ? time : getTime() + time;
    }

    public boolean isActive()
    {
      if( getTime() >= time )
      {
        if( interval >= 0 )
        {
          time += interval;
        }

        return true;
      }

      return false;
    }
  }

  /**
   * One-shot flag: setSignalled raises it and the next isActive reports it once and clears it.
   */
  static class BreakObjectChange implements BreakCondition
  {
    public boolean isActive()
    {
      if( signalled )
      {
        signalled = false;

        return true;
      }

      return false;
    }

    public void setSignalled()
    {
      signalled = true;
    }

    private boolean signalled = false;
  }

  BreakObjectChange breakObj = new BreakObjectChange();

  BreakCondition[]  breakConds = new BreakCondition[ BC_MAX ];

  /**
   * Per-replication stop rules, checked after each step in doStep and in checkPredicates;
   * replStopTime is negative when unset.
   */
  List replStopConds = new ArrayList(0);
  double replStopTime = -1;

  public interface StopCondition
  {
    boolean isActive();
  }

  /**
   * Active once the replication counter has reached num; for example num 3 holds from the third
   * replication on.
   */
  static class StopConditionReplNumber implements StopCondition
  {
    int num;

    StopConditionReplNumber( int num )
    {
      this.num = num;
    }

    public boolean isActive()
    {
      return engine.repetition >= num;
    }
  }

  /**
   * Defaults to one replication; setStopConditionReplications replaces it.
   */
  StopCondition simulStopCond = new StopConditionReplNumber(1);

  AnimationPanel animation = null;
  public boolean appletMode = false;

  private JFrame        animationFrame = null;
  private boolean       hiddenMode = false;

  private Animation3DPanel  animation3D = null;
  private JFrame            animation3DFrame = null;

  private Vector            structureFrames = new Vector();

  private boolean           firstModelCreation = true;

  String             optVariable = null;
  static String binPath = "";
  static String nativeNumLibsPath = "";
  static String     nativeNNMWrapperLibName = "nmwrap";

  /**
   * Text printed to log goes into logBuffer; traceException writes stack traces there and to
   * standard error.
   */
  static NotifyingWriter logBuffer = new NotifyingWriter();

  public static PrintWriter log = new PrintWriter( logBuffer );

  static Engine engine = null;

  private static Object mutexEngineInstance = new Object();

  // the engine instance is created when the class is loaded
  static
  {
    if( engine == null )
    {
      engine = new Engine();
    }
  }

  /**
   * The SHOW_* values tell showMessage whether to return at once, wait for the dialog, or finish
   * the model first. The MESSAGE_* values match the JOptionPane message types.
   */
  public final static int SHOW_AND_CONTINUE = 0;
  public final static int SHOW_AND_WAIT = 1;
  public final static int SHOW_AND_FINISH = 2;
  public final static int MESSAGE_ERROR = 0;
  public final static int MESSAGE_INFORMATION = 1;
  public final static int MESSAGE_WARNING = 2;
  public final static int MESSAGE_QUESTION = 3;
  public final static int MESSAGE_PLAIN = -1;


  /**
   * The object-change condition is armed from the start, so breakpoints on named objects work
   * without a call to addBreakObject.
   */
  private Engine()
  {
     breakConds[ BC_OBJECT_CHANGE ] = breakObj;
  }

  /**
   * The toolbar is refreshed so the animation controls show the new mode.
   */
  public static void setRealTimeMode( boolean val )
  {
    engine.varRealTimeMode = val;
    if(engine.animation != null) engine.animation.updateToolbar();
  }

  public static boolean isRealTimeMode()
  {
    return engine.varRealTimeMode;
  }

  /**
   * Stores the inverse scaled by 1000, for example val 4 stores 250. In real-time mode a changed
   * scale resets timeBaseRT, so real-time pacing starts from a new base instead of jumping.
   */
  public static void setRealTimeScale( double val )
  {
    double newscale = 1000.0 / val;
    if( engine.varRealTimeMode && engine.varRealTimeScale != newscale )
    {
        engine.timeManager.timeBaseRT = 0;
    }
    engine.varRealTimeScale = newscale;
    if(engine.animation != null) engine.animation.updateToolbar();
  }

  /**
   * Undoes the inversion, so it returns the value last given to setRealTimeScale.
   */
  public static double getRealTimeScale()
  {
    return 1000.0 / engine.varRealTimeScale;
  }

  /**
   * Zero switches to virtual time. Any other value turns on real-time mode with scale 1000/val,
   * which stores val itself. For example val 500 gives scale 2 and a stored 500.
   */
  public static void setRealTimeMode( double val )
  {
    if ( val == 0 )
    {
      setRealTimeMode( false );
    }
    else
    {
      setRealTimeMode( true );
      setRealTimeScale( 1000.0 / val );
    }
  }

  /**
   * Returns the internal value, not the user scale; after setRealTimeMode(double) it equals the
   * number passed there.
   */
  public static double getRealTimeMode()
  {
    return engine.varRealTimeScale;
  }

  public static void setVirtualTimeMode()
  {
   setRealTimeMode( false );
  }

  public static void setNumericalMethod( String num )
  {
    engine.timeManager.setMethod( num );
  }

  public void setStepHook( StepHook stepHook )
  {
    this.stepHook = stepHook;
  }

  /**
   * The root is always set up under the name "root"; findObjectByName relies on that as its first
   * path element.
   */
  public static void setRoot( ActiveObject obj )
  {
    ensureEngine();

    engine.root = obj;
    if( obj != null )
    {
      engine.root.setup( "root", null );
    }
  }

  /**
   * Runs one replication under the update lock: the first call builds the model with initRoot, and
   * later calls rebuild it through reinitModel. The lock is then released and commandLoop blocks
   * on user commands until the replication ends.
   */
  public static void execute()
  {
    engine.lockUpdates();

    try
    {
      // Errors in the onBeforeReplication hook are swallowed, so a failing hook never stops the
      // replication.
      engine.repetition ++;

      try
      {
        engine.root.onBeforeReplication();
      }
      catch(Throwable e)
      {
      }

      // modelInitialized tells a first build apart from a rebuild; doDestroyModel clears it again.
      if( engine.modelInitialized )
      {
        engine.reinitModel();

        engine.notifyRun( NOTIFY_OBJECT_DESTROY );
      }
      else
      {
        engine.initRoot();
      }

      engine.modelInitialized = true;
    }
    finally
    {
      engine.unlockUpdates();
    }
    // Runs outside the lock, after the model and any animation panel exist, because it reads both.
    engine.recalcPrecision();

    engine.commandLoop();

    // An error ends the whole run: FinishedException carries it past executeAll up to start.
    if( engine.status == STATUS_ERROR )
    {
      throw new FinishedException();
    }

    // put the run command back into the queue
    if( engine.commandEvent.getLastCommand() == COMMAND_RUN )
    {
      // waitEvent has removed the RUN command, so queueing it again lets the next replication's
      // commandLoop start stepping at once instead of waiting for the user.
      engine.commandEvent.set(COMMAND_RUN);
    }

    engine.notifyRun();

    engine.lockUpdates();
    try
    {
        engine.root.onAfterReplication();
    }
    catch(Throwable e)
    {
    }
    engine.unlockUpdates();
  }

  /**
   * Runs replications through the root's executionControl and starts again whenever the user asked
   * for a restart.
   */
  public static void executeAll()
  {
    boolean restart = true;
    boolean withResets = false;

    engine.repetition = 0;

    if( engine.firstModelCreation )
    {
      engine.firstModelCreation = false;
      engine.modelStarted = true;

      if( isViewerActive() )
      {
        // On the first model creation inside the viewer, waits until setup is reported done before
        // any replication runs.
        engine.setupDoneEvent.waitEvent();
      }
    }

    while( restart )
    {
      restart = false;

      engine.userRestart = false;

      try
      {
        if( getRoot() != null )
        {
          // FinishedException is passed on unchanged so start can report the exit. Any other
          // exception becomes a model error, and the loop then ends.
          getRoot().executionControl();
        }
      }
      catch( FinishedException e )
      {
        throw e;
      }
      catch( Throwable e )
      {
        traceException( e );
        setError( "Exception during executionControl: " + e );
      }

      // The restart handshake: restartDoneEvent tells the waiting side the restart has been taken
      // up, and the loop runs executionControl again.
      if( engine.userRestart )
      {
        restart = true;

        engine.restartDoneEvent.set( 0 );

        continue;
      }

      engine.notifyRun();

      if( withResets )
      {
        return;
      }
    }

    engine.replStopConds.clear();
  }

  /**
   * Only raises a flag; doRun and commandLoop see it and end the current replication after the
   * step in progress.
   */
  public static void nextReplication()
  {
    if( engine.status == STATUS_FINISHED || engine.status == STATUS_ERROR )
    {
      return;
    }

    engine.nextReplication = true;
  }

  /**
   * Unlike simpleRun, it also tells the stub that the user pressed run.
   */
  public static void run()
  {
    simpleRun();
    engine.notifyRun( NOTIFY_USERCONTROL_RUN );
  }

  /**
   * Queues RUN without notifying the stub; ignored once the model has finished or failed.
   */
  static void simpleRun()
  {
    if( engine.status == STATUS_FINISHED ||
        engine.status == STATUS_ERROR )
    {
      return;
    }

    engine.running = true;

    engine.commandEvent.set(COMMAND_RUN);
  }

  /**
   * Clears running and queues STOP. The queued command alone ends doRun's loop, because that loop
   * exits whenever a command is available.
   */
  static void simpleStop()
  {
    if( engine.status == STATUS_FINISHED ||
        engine.status == STATUS_ERROR )
    {
      return;
    }

    engine.running = false;

    engine.commandEvent.set(COMMAND_STOP);
  }

  public static void stop()
  {
    simpleStop();
    engine.notifyRun( NOTIFY_USERCONTROL_STOP );
  }

  /**
   * Stops first so the engine thread leaves doRun, then sets FINISHED, which also clears the
   * selected thread.
   */
  public static void finish()
  {
    if( engine.status == STATUS_FINISHED ||
        engine.status == STATUS_ERROR )
    {
      return;
    }

    stop();
    engine.setStatus( STATUS_FINISHED );
  }

  /**
   * Queues QUIT, which makes commandLoop set terminating and throw FinishedException on the engine
   * thread.
   */
  public static void terminate()
  {
    if( engine != null )
    {
      engine.stub.notifyRun( NOTIFY_EXIT );

      engine.running = false;
      engine.commandEvent.set(COMMAND_QUIT);
    }
  }

  public static synchronized void deleteEngine()
  {
    engine = null;
  }

  /**
   * The listen server starts only when --port gave a positive number.
   */
  private void startServer()
  {
    if( serverPort > 0 )
    {
      listenServer = new ListenServer();
      listenServer.setPort(serverPort);
      listenServer.start();
    }
  }

  /**
   * Builds the model for a replication: applies the command-line name=value parameters and the
   * experiment's parameters to the root, and runs model creation on its own thread. It then starts
   * new statecharts, sets up the equations, draws the animation and chooses the first thread to
   * step.
   */
  public void initRoot()
  {
    setEquationsChanged();

    root.destroyed = false;

    setObjectParams( root, arguments );

    if( experiment != null )
    {
      experiment.setParameters( root );
    }

    // Creation runs on a separate daemon thread that joinThread waits for, even after an
    // interrupt, so the caller continues only once the model exists.
    Thread threadCreateModel = new ModelCreationThread( this );

    threadCreateModel.setDaemon( true );
    threadCreateModel.setName( "Model Creation Thread" );

    try
    {
      threadCreateModel.start();
    }
    finally
    {
      joinThread( threadCreateModel );
    }

    initNewStatecharts();

    initEquations();

    updateAnimation( true );

    // Leaves readyToStep set, so the first doStep does not select a path again.
    selectPath();
  }

  /**
   * Main entry point, serialised on mutexEngineInstance. It parses arguments, queues a RUN unless
   * --norun was given, runs the experiment, waits for QUIT in --norun mode, and then destroys the
   * model and closes the server.
   */
  public static void start( String[] args )
  {
    synchronized(mutexEngineInstance)
    {
      Thread.currentThread().setName("AnyLogic main thread");

      System.out.println("AnyLogic simulation engine has started [$Id: Engine.java,v 1.134 2004/12/03 08:49:39 builder Exp $]");

      ensureEngine();
      // The lock keeps model code from running while the random generator and options are set up.
      engine.lockUpdates();

      try
      {
        Distr.setDefaultRandomGenerator(engine.randomGenerator);

        engine.parseArgs(args);

        if((engine.flags & FLAG_NORUN) == 0)
          run();
      }
      finally
      {
        engine.unlockUpdates();
      }

      engine.startServer();

      if(engine.experiment == null) error("Model experiment is not set up");

      try
      {
        // FinishedException is the normal way out of the run and is reported to the stub as an
        // exit; other exceptions become a model error.
        engine.experiment.runExperiment();
      }
      catch( FinishedException e)
      {
        engine.stub.notifyRun( NOTIFY_EXIT );
      }
      catch(Throwable e)
      {
        traceException( e );
        error( "Exception during experiment execution: " + e );
      }

      engine.running = false;

      if( engine.status != STATUS_ERROR )
      {
        engine.setStatus( STATUS_FINISHED );
      }

      // In --norun mode the process stays alive until a QUIT arrives, unless terminate has already
      // been handled.
      if( (engine.flags & FLAG_NORUN) != 0 && !engine.terminating )
      {
        while( engine.commandEvent.waitEvent() != COMMAND_QUIT )
        {
        }
      }

      engine.doDestroyModel();

      if( engine.listenServer != null )
      {
        engine.listenServer.close();
      }
    }
  }

  public static void setSchedulingDiscipline( int sd )
  {
    engine.schedulingDiscipline = sd;
  }

  public static int getSchedulingDiscipline()
  {
    return engine.schedulingDiscipline;
  }

  /**
   * Sets the restart flag and, when paused, queues RUN so that doRun and commandLoop wake and see
   * the flag.
   */
  public static void restart()
  {
    engine.userRestart = true;

    if( !engine.running )
    {
      run();
    }
  }

  public static void setExperiment( Experiment exp )
  {
    engine.experiment = exp;
  }

  /**
   * Blocks the engine thread on the command queue until the replication finishes, fails, moves to
   * the next replication or is restarted.
   */
  private void commandLoop()
  {
    // A restart left over from the previous loop is acknowledged here, and the run is stopped so
    // it does not carry over.
    if( userRestart )
    {
      stop();
      restartDoneEvent.set( 0 );
    }

    nextReplication = false;
    userRestart = false;

    while( status != STATUS_ERROR &&
           status != STATUS_FINISHED &&
           !nextReplication &&
           !userRestart )
    {
      // Any command other than RUN or QUIT, such as STOP or IDLE, just goes around the loop again
      // and rechecks the exit conditions.
      int command = commandEvent.waitEvent();

      if( command == COMMAND_RUN )
      {
        doRun();
      }
      else if( command == COMMAND_QUIT )
      {
        terminating = true;

        throw new FinishedException();
      }
    }
  }

  public static Engine get()
  {
    ensureEngine();
    return engine;
  }

  /**
   * Records the error like setError and also throws, so the caller's code does not continue.
   */
  public static void error(String msg)
  {
    setError( msg );
    throw new RuntimeException(msg);
  }

  /**
   * Only the first error is kept: later calls return after the console trace. The run is stopped
   * and the status set to ERROR, and outside the viewer a dialog shows the message when a display
   * exists.
   */
  public static void setError( String msg )
  {
    System.out.println("setting error: "+msg);
    System.out.println("  thread = "+Thread.currentThread());
    System.out.println("  engine = "+engine);

    if( engine.status == STATUS_ERROR ) return;

    engine.message = msg;

    stop();
    engine.setStatus( STATUS_ERROR );

    if( !isViewerActive() && !java.awt.GraphicsEnvironment.isHeadless() )
    {
      JOptionPane.showMessageDialog( getAnimationFrame(), engine.message, "Model Error", JOptionPane.ERROR_MESSAGE );
    }
  }

  /**
   * The dialog runs on its own daemon thread, so the caller blocks only with SHOW_AND_WAIT. With
   * SHOW_AND_FINISH the model is finished before the dialog appears.
   */
  public static void showMessage( String message, String title, int messageType, int messageOptionToTheEngine )
  {
    if( messageOptionToTheEngine == SHOW_AND_FINISH )
    {
      finish();
    }

    class Dialog extends Thread
    {
      String message;
      String title;
      int messageType;

      public Dialog( String message, String title, int messageType )
      {
        this.message = message;
        this.title = title;
        this.messageType = messageType;
      }
      public void run()
      {
        JOptionPane.showMessageDialog( getAnimationFrame(), message, title, messageType );
      }
    }

    Thread t = new Dialog( message, title, messageType );
    try
    {
      t.setName("Model Message Thread");
      t.setDaemon(true);

      t.start();

      // An InterruptedException from join is swallowed with the other exceptions, so the method
      // may return before the dialog closes.
      if( messageOptionToTheEngine == SHOW_AND_WAIT )
      {
        t.join();
      }
    }
    catch( Exception e )
    {
    }
  }

  public static void assert_(boolean cond, String msg)
  {
    if( !cond )
    {
      error( "Assertion failed: " + msg );
    }
  }

  /**
   * Applies each "name=value" argument to the object. The result is false if any argument has no
   * '=' after at least one character, or if any setObjectParam call fails; the other arguments are
   * still applied.
   */
  public static boolean setObjectParams( ActiveObject ao, String[] args )
  {
    boolean result = true;

    for( int i = 0; i < args.length; i++ )
    {
        String arg = args[i];

        int index = arg.indexOf('=');

        // index is -1 without '=' and 0 for a leading '=', and both count as malformed; for
        // example "=5" is skipped.
        if( index < 1 )
        {
            result = false;
        }
        else
        {
            // The call comes before && result, so a failure earlier in the list does not stop
            // later arguments from being set.
            result = ao.setObjectParam( arg.substring( 0, index ),
                                        arg.substring( index + 1 ) ) && result;
        }
    }

    return result;
  }

  /**
   * With a name, returns one "name value" entry, or null when the object has no such parameter;
   * with null, returns all the parameters.
   */
  public static String[] getObjectParams( ActiveObject ao, String name )
  {
    if( name != null )
    {
      String value = ao.getObjectParam( name );

      return value != null ? new String[] { name + " " + value } : null;
    }
    else
    {
      return ao.getObjectParams();
    }
  }

  public static void traceException( Throwable e )
  {
    e.printStackTrace( log );
    e.printStackTrace();
  }

  public static void setLogSize( int size )
  {
  }

  /**
   * Steps while running, with no break condition active, no replication end or restart, and no
   * queued command, so a STOP or QUIT ends the loop after the current step.
   */
  private void doRun()
  {
    while( running &&
           !breakCondsActive() &&
           !nextReplication &&
           !userRestart &&
           !commandEvent.isAvailable() )
    {
      // A false step means the replication is over; nextReplication only sets the flag unless the
      // status is already FINISHED or ERROR.
      if( !doStep() )
      {
        nextReplication();

        break;
      }
    }

    if( message != null )
    {
      System.out.println("Error: " + message);
    }

    updateAnimation(true);

    // When the replication is ending or restarting, the run notification is left to execute or
    // executeAll.
    if( !nextReplication &&
        !userRestart )
    {
        notifyRun();
    }
  }

  /**
   * Tears down the whole model under the lock: windows are hidden and closed, thread queues and
   * step state cleared, the root destroyed, time reset and data sources disconnected, so a later
   * execute builds afresh with initRoot.
   */
  void doDestroyModel()
  {
    detachWindows();
    closeStructures();
    closeAnimation();

    try
    {
      lockUpdates();

      threadsReady.clear();
      threadsDelayed.clear();
      threadsSuspended.clear();

      currentStep      = 0;
      chosenThread     = null;
      readyToStep      = false;

      try
      {
	      if( root != null ) root.destroy();
      }
      catch( Throwable e )
      {
	      traceException( e );
	      setError( "Exception during destroy phase: " + e.toString() );
      }

      timeManager.reset();

      root = null;

      DataSource.disconnectAll();

      modelInitialized = false;
    }
    finally
    {
      unlockUpdates();
    }
  }

  /**
   * Clears the previous replication's state and rebuilds the root in place. Any failure, including
   * in initRoot, becomes a model error instead of an exception.
   */
  private void reinitModel()
  {
    try
    {
      setStatus( STATUS_NORMAL );

      threadsReady.clear();
      threadsDelayed.clear();
      threadsSuspended.clear();

      timeManager.reset();

      currentStep      = 0;
      chosenThread     = null;
      readyToStep      = false;

      try
      {
	      root.cleanup();
      }
      catch( Throwable e )
      {
	      traceException( e );
	      setError( "Exception during cleanup: " + e.toString() );
      }

      try
      {
	      if( root != null ) root.destroy();

        root.animationGroup = null;
      }
      catch( Throwable e )
      {
	      traceException( e );
	      setError( "Exception during destroy: " + e.toString() );
      }

      initRoot();
    }
    catch(Throwable e)
    {
      traceException(e);
      setError("Unable to instantiate root object: " + e.toString());
    }
  }

  private boolean checkReplStopConds()
  {
    Iterator it = replStopConds.iterator();
    while( it.hasNext() )
    {
      if( ((StopCondition)it.next()).isActive() )
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Checks the thread's own breakpoint for the before or after phase, or one on its owner. When
   * either is set, any pending object-change signal is consumed so it does not raise a second
   * break, and the run then stops at a breakpoint.
   */
  private void checkThreadBreakpoint( ThreadBase t, boolean before )
  {
    boolean setBreakpoint = t.bpCheck( before );

    if( !setBreakpoint && t.getThreadOwner() != null && t.getThreadOwner().isBreakpoint() )
    {
	    setBreakpoint = true;
    }

    if( setBreakpoint )
    {
	    if( breakConds[ BC_OBJECT_CHANGE ] != null )
	    {
	      breakConds[ BC_OBJECT_CHANGE ].isActive();
	    }

	    breakpointOccurred();
    }
  }

  /**
   * Records the choice for the next makeStep. With a thread, it sets the thread's event variant
   * and checks its before-step breakpoint, so a breakpoint stops the run before the event
   * executes.
   */
  void setSelectedPath( ThreadBase t, int variant )
  {
    readyToStep  = true;
    chosenThread = t;

    if( chosenThread != null )
    {
      chosenThread.setSelectedEvent(variant);

      checkThreadBreakpoint( t, true );
    }
  }

  /**
   * Picks what the next step does: it refreshes the equations unless in error, wakes delayed
   * threads whose ready time has come, and chooses among the ready threads.
   */
  void selectPath()
  {
    if( status != STATUS_ERROR )
    {
       collectEquations();
    }

    // Always rereads the head after a resume, so the loop ends only when the list is empty or the
    // head's time lies in the future; it relies on resume taking the thread off threadsDelayed.
    if( !threadsDelayed.isEmpty() )
    {
      double newTime = getTime();
      ThreadBaseImpl t = threadsDelayed.getFirst();

      while( t.getReadyTime() <= newTime )
      {
        t.resume();

        if( threadsDelayed.isEmpty() )
        {
          break;
        }

        t = threadsDelayed.getFirst();
      }
    }

    if( schedulingDiscipline == SCHEDULING_RANDOM )
    {
      selectRandomPath();
    }
    else
    {
      selectFirstPath();
    }
  }

  /**
   * Takes the first thread in list order that has a ready event, with variant 0. Threads without
   * events found on the way are suspended.
   */
  private void selectFirstPath()
  {
    ThreadBaseImpl t = threadsReady.getHead();
    ThreadBaseImpl nextT;

    while( t != null )
    {
      if( t.getReadyEvents() > 0 )
      {
        setSelectedPath( t, 0 );

        return;
      }

      // The successor is saved before suspend, because suspending may unlink the thread from
      // threadsReady.
      nextT = t.next;
      t.suspend();
      t = nextT;
    }

    setSelectedPath( null, THREAD_NOT_SELECTED );
  }

  /**
   * Picks one ready event uniformly over all threads' events, so a thread with more events is
   * chosen more often. Threads with no events are suspended in the first pass.
   */
  private void selectRandomPath()
  {
    int nx = 0;

    assert_( threadsReady.size() >=0, "Threads count is negative");

    int[] rt = new int[ threadsReady.size() ];

    ThreadBaseImpl t = threadsReady.getHead();
    int i = 0;

    while( t != null )
    {
      rt[ i ] = t.getReadyEvents();

      if( rt[ i ] > 0 )
      {
        nx += rt[ i ];

        i ++;
        t = t.next;
      }
      else
      {
        ThreadBaseImpl nextT = t.next;
        t.suspend();
        t = nextT;
      }
    }

    if( nx > 0 )
    {
      // Example: threads with 2, 0 and 3 events. The middle one is suspended, rt is {2, 3} and nx
      // is 5. A draw of r = 3 skips the first thread (r becomes 1) and picks the last with variant
      // 1.
      int r = (int)(randomGenerator.nextDouble() * nx);

      // The second walk pairs rt[i] with the i-th thread still in threadsReady, which holds when
      // the first pass's suspend calls took the zero-event threads out of that list.
      t = threadsReady.getHead();
      i = 0;

      while( t != null )
      {
        if( r < rt[ i ] )
        {
          setSelectedPath( t, r );

          return;
        }

        r -= rt[ i ];
        t = t.next;

        i ++;
      }
    }
    else
    {
      setSelectedPath( null, THREAD_NOT_SELECTED );
    }
  }

  public static boolean step()
  {
    return engine.doStep();
  }

  /**
   * Performs one step under the update lock. It returns false when the model has finished or
   * failed, or when the step ends the replication through makeStep, a stop condition, the root's
   * own condition or replStopTime.
   */
  private boolean doStep()
  {
    if( status == STATUS_FINISHED ||
        status == STATUS_ERROR )
    {
      return false;
    }

    setStatus( STATUS_NORMAL );

    lockUpdates();

    try
    {
      // Normally the previous step already chose a path; selection here covers the first step and
      // a cleared choice, for example after removeThread.
      if( !readyToStep )
      {
        selectPath();
      }

      // Signals a break when the events pseudo-object is among the break objects.
      breakSetObjectChange(".events");

      if( !makeStep() )
      {
        return false;
      }

      if( checkReplStopConds() )
      {
        return false;
      }

      if( root.checkReplicationStopCondition() )
      {
        return false;
      }

      if( replStopTime >= 0 && getTime() >= replStopTime )
      {
        return false;
      }

      // Choosing the next path right away lets its before-step breakpoint stop the run between
      // steps.
      selectPath();
    }
    catch(Throwable e)
    {
      traceException(e);
      setError("Exception during step: " + e.toString());
    }
    finally
    {
      unlockUpdates();
    }

    return true;
  }

  /**
   * Runs one discrete thread step when a thread is chosen; otherwise advances continuous time.
   * Returns false when time cannot advance, the stop time is reached or the model has finished.
   */
  private boolean makeStep()
  {
    initNewStatecharts();

    collectEquations();

    increaseStamp();

    // An external event may have changed what is ready, so the choice is redone and the time
    // manager told that values jumped.
    if( externalEvent )
    {
      selectPath();

      externalEvent = false;

      timeManager.timeGap();
    }

    if( chosenThread != null )
    {
      final ThreadBase thread = currentThread = chosenThread;
      final ActiveObject threadOwner = thread.getThreadOwner();

      if( threadOwner != null )
      {
        threadOwner.updateDiscrVars();
      }

      timeManager.autoDataSets( true );

      if( status == STATUS_BREAKPOINT )
      {
        setStatus( STATUS_NORMAL );
      }

      // A false result from the thread means it has ended, and it is unregistered after the
      // equations and time gap are updated.
      boolean res = thread.step();

      initNewStatecharts();
      collectEquations();
      timeManager.timeGap();

      if( !res )
      {
        thread.unregister();
      }

      checkThreadBreakpoint( thread, false );

      if( threadOwner != null )
      {
        threadOwner.updateDiscrVars();
        threadOwner.setModified();
      }

      // A thread step always counts as a step and clears mergeTimeSteps, so the next time step is
      // counted again.
      currentStep ++;
      mergeTimeSteps = false;

      return !isFinished();
    }

    // The target time is the earliest of the replication stop time, the stop time and the first
    // delayed thread's ready time. With none set, it is positive infinity.
    double timeEvent = replStopTime >= 0 ? replStopTime : Double.POSITIVE_INFINITY;
    if( stopTime >= 0 ) timeEvent = Math.min( timeEvent, stopTime );

    if( !threadsDelayed.isEmpty() )
    {
      timeEvent = Math.min( timeEvent, threadsDelayed.getFirst().getReadyTime() );
    }

    // Example: now 50 with the first delayed thread ready at 40 leaves the target behind the
    // clock, which is treated as a model error.
    if( timeEvent < getTime() )
    {
      setError( "Negative delay detected" );
      return false;
    }

    boolean timeEventNotExceeded = true;

    // The hook may move the target earlier than the time manager's next event. When it does not,
    // the integrator state is restored after the step; predicates are not checked during a
    // hook-driven step.
    if( stepHook != null )
    {
      double tt = timeManager.nextEvent( timeEvent );

      timeEvent = stepHook.nextEvent( tt );

      if( timeEvent < tt )
      {
        timeEventNotExceeded = false;
      }

      checkPredicates = false;
    }

    boolean res = timeManager.timeStep(timeEvent);

    if( stepHook != null && timeEventNotExceeded )
    {
      timeManager.restoreState();
    }

    checkPredicates = true;

    if( !res )
    {
      return false;
    }

    double newTime = timeManager.getTime();

    if( stepHook != null )
    {
      stepHook.timeStepDone();

    }

    if( stopTime >= 0 && newTime >= stopTime )
    {
      return false;
    }

    // Example: three continuous time steps in a row raise currentStep once, because the flag stays
    // set until a thread step clears it.
    if( !mergeTimeSteps )
    {
      currentStep ++;
      mergeTimeSteps = true;
    }

    return !isFinished();
  }

  public static void externalEvent()
  {
    engine.externalEvent = true;
  }

  /**
   * A suspended thread goes to the delayed or suspended list by its ready time, and others to the
   * end of the ready list. Statecharts are also queued so initNewStatecharts can start them before
   * the next step.
   */
  public void startThread( final ThreadBase thread, String name )
  {
    if( name != null )
    {
      thread.setName( name );
    }

    if( thread.isSuspended() )
    {
      addSuspendedThread( (ThreadBaseImpl)thread );
    }
    else
    {
      threadsReady.addTail( (ThreadBaseImpl)thread );
    }

    if( thread instanceof ThreadStatechart )
    {
      newStatecharts.add( thread );
    }
  }

  public void startThread( ThreadBase thread )
  {
    startThread( thread, null );
  }

  /**
   * Blocking calls work only while a native thread is the one stepping; from anywhere else they
   * record a model error and return 0.
   */
  public static int waitEvent( StaticEvent event )
  {
    if( engine.currentThread instanceof ThreadNative )
    {
      return ((ThreadNative)engine.currentThread).waitEvent( event );
    }
    else
    {
      setError( "waitEvent function may only be called from native threads" );
      return 0;
    }
  }

  public static int waitEvent( StaticEvent event, double timeoutTime )
  {
    if( engine.currentThread instanceof ThreadNative )
    {
      return ((ThreadNative)engine.currentThread).waitEvent( event, timeoutTime );
    }
    else
    {
      setError( "waitEvent function may only be called from native threads" );
      return 0;
    }
  }

  public static void delay( double delay )
  {
    if( engine.currentThread instanceof ThreadNative )
    {
      ((ThreadNative)engine.currentThread).delay( delay );
    }
    else
    {
      setError( "delay function may only be called from native threads" );
    }
  }

  /**
   * Returns 0 when there is no engine, for example after deleteEngine.
   */
  public static double getTime()
  {
    return engine != null ? engine.timeManager.getTime() : 0;
  }

  public static long getStep()
  {
    return engine.currentStep;
  }

  public static long getReplication()
  {
    return engine.repetition;
  }

  /**
   * Takes the thread off whichever list holds it. If it is the one that stepped last, the choice
   * is cleared so doStep selects again.
   */
  void removeThread( ThreadBase t )
  {
    if( t.isSuspended() )
    {
      delSuspendedThread( (ThreadBaseImpl) t );
    }
    else
    {
      threadsReady.remove( (ThreadBaseImpl) t );
    }

    if( currentThread == t )
    {
      chosenThread = null;
      readyToStep = false;
    }
  }

  /**
   * A finite readyTime puts the thread on the time-ordered delayed list, and infinity on the plain
   * suspended list; addSuspendedThread uses the same rule, so the two must agree.
   */
  void delSuspendedThread( ThreadBaseImpl t )
  {
    if( t.readyTime < Double.POSITIVE_INFINITY )
    {
      threadsDelayed.remove(t);
    }
    else
    {
      threadsSuspended.remove(t);
    }
  }

  void addSuspendedThread( ThreadBaseImpl t )
  {
    if( t.readyTime < Double.POSITIVE_INFINITY )
    {
      threadsDelayed.add(t);
    }
    else
    {
      threadsSuspended.addTail(t);
    }
  }

  public static ActiveObject getRoot()
  {
    return engine.root;
  }

  /**
   * Keeps all arguments for initRoot, which passes them to setObjectParams, and reads the engine
   * options. Options with a value consume the next argument, and a missing or unparsable value is
   * ignored.
   */
  private void parseArgs( String[] _args )
  {
    arguments = _args;

    for(int i=0;i<arguments.length;i++)
    {
        if( arguments[i].equalsIgnoreCase("--norun") )
        {
            flags |= FLAG_NORUN;
        }

        if( arguments[i].equalsIgnoreCase("--debug") )
        {
            flags |= FLAG_DEBUG;
        }

        // This test is a separate if, not an else-if after --debug, but --norun and --debug never
        // match here, so only one branch acts per argument.
        if( arguments[i].equalsIgnoreCase("--port") )
        {
          i ++;
          if( i < arguments.length )
          {
            try
            {
              serverPort = Integer.parseInt(arguments[i]);
            }
            catch(Throwable e) {}
          }
        }
        else if( arguments[i].equalsIgnoreCase("--seed") )
        {
          i ++;
          if( i < arguments.length )
          {
            setSysVar( "seed", arguments[i] );
          }
        }
        else if( arguments[i].equalsIgnoreCase("--password") )
        {
          i ++;
          if( i < arguments.length )
          {
            password = arguments[i];
          }
        }
        else if( arguments[i].equalsIgnoreCase("--OptQuestLicense") )
        {
          i ++;
          if( i < arguments.length )
          {
              try
              {
                  ModelStub.setOptimizationLicense( Integer.parseInt(arguments[i]) );
              }
              catch(Throwable e) {}
          }
        }
    }
  }

  /**
   * Starts each pending statechart and resumes it when it already has ready events. An exception
   * is reported as a model error and the remaining statecharts are still started.
   */
  private void initNewStatecharts()
  {
    if( newStatecharts.isEmpty() )
    {
      return;
    }

    Iterator it = newStatecharts.iterator();

    while( it.hasNext() )
    {
      ThreadStatechart st = (ThreadStatechart)it.next();

      try
      {
        st.start();

        if( st.getReadyEvents() > 0 )
        {
          st.resume();
        }
      }
      catch( Throwable e )
      {
        traceException( e );
        setError( "Exception in statechart '" + st.getFullName() +
                  "' entry actions: " + e.toString() );
      }
    }

    newStatecharts.clear();
  }

  public boolean isFinished()
  {
    return status == STATUS_FINISHED;
  }

  /**
   * Evaluates every condition without stopping at the first true one, so periodic targets advance
   * and the object-change signal is consumed in the same check.
   */
  boolean breakCondsActive()
  {
    boolean res = false;
    int i;

    for( i = 0; i < breakConds.length; i ++ )
    {
      if( breakConds[ i ] != null && breakConds[ i ].isActive() )
      {
        res = true;
      }
    }

    return res;
  }

  void breakCondsRemoveAll()
  {
    int i;

    for( i = 0; i < breakConds.length; i ++ )
    {
      breakConds[ i ] = null;
    }
  }

  void breakSetObjectChange(String name)
  {
    if( breakObjects.contains(name) )
    {
      breakObj.setSignalled();
    }
  }

  public static void debugTrace(String msg)
  {
    if( (engine.flags & FLAG_DEBUG) != 0 )
    {
      System.out.println(msg);
    }
  }

  public void notifyRun(int code)
  {
    stub.notifyRun(code);
  }

  void notifyRun()
  {
    notifyRun( NOTIFY_RUN );
  }

  /**
   * Adds the name and re-arms the object-change slot if removeBreakObjects had cleared it.
   */
  void addBreakObject(String name)
  {
    breakObjects.add(name);

    if( breakConds[ BC_OBJECT_CHANGE ] == null )
    {
        breakConds[ BC_OBJECT_CHANGE ] = breakObj;
    }
  }

  void removeBreakObjects()
  {
    breakObjects.clear();
    breakConds[ BC_OBJECT_CHANGE ] = null;
  }

  boolean hasBreakObjects()
  {
    return !breakObjects.isEmpty();
  }

  public static void setStopConditionTime( double time )
  {
    engine.replStopTime = time;
  }

  public static void addStopCondition( StopCondition cond )
  {
    engine.replStopConds.add( cond );
  }

  public static void setStopConditionReplications( int n )
  {
    engine.simulStopCond = new StopConditionReplNumber(n);
  }

  /**
   * Returns true when a replication stop condition holds or any ready thread's change event fires;
   * always false while a step hook has turned checking off.
   */
  boolean checkPredicates()
  {
    if( !checkPredicates )
    {
      return false;
    }

    if( checkReplStopConds() )
    {
      return true;
    }

    Iterator it = threadsReady.iterator();

    while( it.hasNext() )
    {
      ThreadBaseImpl t = (ThreadBaseImpl)it.next();

      if( t.checkChangeEvents() )
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Sets an engine setting by name, ignoring case. Names not handled here, and values that fail to
   * parse as numbers, are passed on to the time manager's setSysVar.
   */
  public static boolean setSysVar(String name, String value)
  {
    if( name.equalsIgnoreCase("seed") )
    {
      long seed = 0;

      try
      {
        seed = Long.parseLong( value );
      }
      catch(Throwable e){}

      // A seed of 0, or one that does not parse, gives a new time-seeded generator; any other
      // value reseeds the current one. Distr is then pointed at the result.
      if( seed != 0 )
      {
        engine.randomGenerator.setSeed(seed);
      }
      else
      {
        engine.randomGenerator = new Random();
      }

      Distr.setDefaultRandomGenerator(engine.randomGenerator);

      return true;
    }

    if( name.equalsIgnoreCase("varprec") )
    {
      try
      {
        double val = Double.valueOf(value).doubleValue();

        // Values below 1e-6 are ignored, but true is still returned.
        if( val >= 1e-6 )
        {
          engine.varVariablePrec = val;
          engine.recalcPrecision();
        }

        return true;
      }
      catch(Throwable e) {}
    }

    if( name.equalsIgnoreCase("RealTimeScale") )
    {
      try
      {
        double val = Double.valueOf(value).doubleValue();

        if( val >= 0 )
        {
            setRealTimeScale( val );
        }

        return true;
      }
      catch(Throwable e) {}
    }

    if( name.equalsIgnoreCase("stoptime") )
    {
      try
      {
        double val = Double.valueOf(value).doubleValue();

        if( val >= 0 )
        {
          engine.stopTime = val;
        }

        return true;
      }
      catch(Throwable e) {}
    }

    if( name.equalsIgnoreCase("BinPath") )
    {
      binPath = value;
      return true;
    }

    if( name.equalsIgnoreCase("NativeNumLibsPath") )
    {
        nativeNumLibsPath = value;
        return true;
    }

    if( name.equalsIgnoreCase("NativeNumLibsWrapperLibName") )
    {
        nativeNNMWrapperLibName = value;
        return true;
    }

    return engine.timeManager.setSysVar( name, value );
  }

  /**
   * The BREAKPOINT status set here is cleared again by the next doStep or makeStep.
   */
  static void breakpointOccurred()
  {
    engine.setStatus( STATUS_BREAKPOINT );
    stop();
  }

  /**
   * Builds the first equation set for the time manager. Some implicit equations are merged into
   * mathFL when the variable is not already covered, then collectEquations rebuilds the lists from
   * the model.
   */
  private void initEquations()
  {
    // A flat model with a replication stop time and at most 10 variables records all its variables
    // in datasets automatically.
    if( root.getChildren().isEmpty() &&
        replStopTime > 0 &&
        root.variables.size() <= 10 )
    {
      Iterator it = root.variables.iterator();

      while( it.hasNext() )
      {
        VariableRef ref = (VariableRef)it.next();

        ref.setAutoDataSet( true );
      }
    }

    mathDL.clear();
    mathAL.clear();
    mathFL.clear();
    mathIL.clear();

    root.collectEquations();

    // mathDL is emptied, so the first setEquations call gets no entries from that list.
    mathDL.clear();

    // Drops each equation in mathIL whose variable also has one in mathAL; l-- makes the loop
    // check again the element that moves into the removed slot.
    for( int k = 0; k < mathAL.size(); k ++ )
    {
      Variable var = ((Equation)mathAL.get( k )).getVar();

      for( int l = 0; l < mathIL.size(); l ++ )
      {
        if( var == ((Equation)mathIL.get( l )).getVar() )
        {
          mathIL.remove( l -- );
        }
      }
    }

    // Example: AL has x, IL has x and y, FL has y and z. x is dropped from IL, and y is not added
    // because FL already holds one for y.
    for( int j = 0; j < mathIL.size(); j ++ )
    {
      Variable var = ((Equation)mathIL.get( j )).getVar();

      int i = 0;
      while( i < mathFL.size() )
      {
        if( var == ((Equation)mathFL.get( i )).getVar() ) break;

        i ++;
      }

      if( i == mathFL.size() )
      {
        mathFL.add( mathIL.get( j ) );
      }
    }

    if( mathDL.size() + mathAL.size() + mathFL.size() > 0 )
    {
      timeManager.setEquations( mathDL, mathAL, mathFL, false );
    }

    timeManager.timeGap();

    // Marking the equations changed makes collectEquations rebuild the lists fresh from the model,
    // so the merged lists serve only the call above.
    setEquationsChanged();
    collectEquations();
  }

  /**
   * Rebuilds the equation lists only when something marked them changed. Audit mode is passed when
   * any equation in mathFL is timed.
   */
  private void collectEquations()
  {
    if( equationsChanged )
    {
      mathDL.clear();
      mathAL.clear();
      mathFL.clear();
      mathIL.clear();

      root.collectEquations();

      boolean audit = false;

      if( mathFL.size() > 0 )
      {
        int i = 0;

        while( i < mathFL.size() )
        {
          if( ((Equation)mathFL.get( i )).isTimed() )
          {
            audit = true; break;
          }

          i ++;
        }
      }

      timeManager.setEquations( mathDL, mathAL, mathFL, audit );

      equationsChanged = false;
    }
  }

  public static boolean isRunning()
  {
    return engine.running;
  }

  void setEquationsChanged()
  {
    equationsChanged = true;
  }

  /**
   * Needs a root, because the root recalculates its own precision from the new datasetPrecision.
   */
  public void recalcPrecision()
  {
    datasetPrecision = Double.POSITIVE_INFINITY;

    if( animation != null )
    {
      datasetPrecision = animation.getPrecision();
    }

    root.recalcPrecision();
  }

  void clearPrecision()
  {
    if( root != null) root.clearPrecision();
  }

  void notifyRTViolation( double eventTime )
  {
    if( root != null ) root.onRTViolation( eventTime );
  }

  private static void ensureEngine()
  {
    if( engine == null )
    {
      engine = new Engine();
    }
  }

  /**
   * Finishing also clears the chosen thread, so no step is pending afterwards.
   */
  private void setStatus( int status )
  {
    this.status = status;

    if( status == STATUS_FINISHED )
    {
      setSelectedPath( null, THREAD_NOT_SELECTED );
    }
  }


  public static AnimationPanel getAnimation()
  {
    return engine.animation;
  }

  /**
   * A panel given from outside switches on applet mode, where openAnimation only updates the
   * toolbar and 3D animation is skipped.
   */
  public static void setAnimation( AnimationPanel animPanel )
  {
    engine.animation = animPanel;
    engine.appletMode = true;
  }

  /**
   * In the viewer only, hides every JFrame in the process and then makes the native detach call.
   */
  private void detachWindows()
  {
    if( isViewerActive() )
    {
      Frame[] frames = Frame.getFrames();

      for( int i = 0; i < frames.length; i ++ )
      {
        if( frames[ i ] instanceof JFrame )
        {
          showFrame( (JFrame)frames[ i ], false );
        }
      }

      detachCallback();
    }
  }

  /**
   * Sending both window events lets the frames' listeners run as if the user had closed them.
   */
  private void closeAnimation()
  {
    if( animation != null )
    {
      animation.destroy();
      animation = null;
    }

    if( animation3D != null )
    {
      animation3D.destroy();
      animation3D = null;
    }

    if (animation3DFrame != null)
    {
        animation3DFrame.dispatchEvent(new WindowEvent(animation3DFrame, WindowEvent.WINDOW_CLOSING));
        animation3DFrame.dispatchEvent(new WindowEvent(animation3DFrame, WindowEvent.WINDOW_CLOSED));
        animation3DFrame = null;
    }

    if (animationFrame != null)
    {
        animationFrame.dispatchEvent(new WindowEvent(animationFrame, WindowEvent.WINDOW_CLOSING));
        animationFrame.dispatchEvent(new WindowEvent(animationFrame, WindowEvent.WINDOW_CLOSED));
        animationFrame = null;
    }
  }

  /**
   * Does nothing when the model has no animation. It reuses the existing panel and frame,
   * replacing the frame's contents. It creates and packs the frame only once, and shows it unless
   * in the viewer or in hidden mode.
   */
  public void openAnimation()
  {
    if( root.getAnimation() == null )
    {
      return; // Animation has not been connected to the model
    }

    if( get().animation == null )
    {
      animation = new AnimationPanel( !isViewerActive() );
    }

    animation.setGroup( root.getAnimation() );

    if(engine.appletMode)
    {
      animation.updateToolbar();
    }
    else
    {
      JFrame frame = animationFrame;
      // A new frame is packed after its contents are added so it takes their preferred size; a
      // reused frame keeps its size.
      boolean initComponents = frame == null;

      if( initComponents )
      {
        frame = new JFrame("Model Animation");

        frame.getContentPane().setLayout(new BorderLayout());
        frame.setBackground(Color.white);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        if( !isViewerActive() )
        {
          frame.setState( JFrame.NORMAL );
          frame.setResizable(true);
        }

        frame.pack();
      }
      else
      {
        frame.getContentPane().removeAll();
      }

      if( animation.getToolbar() != null )
      {
        frame.getContentPane().add(animation.getToolbar(), BorderLayout.NORTH);
      }

      frame.getContentPane().add( animation, BorderLayout.CENTER );

      if( initComponents )
      {
        frame.pack();
      }

    try {
    frame.validate();
      }
      catch( Throwable e )
      {
        throw e;
      }

      updateAnimation( true );

      animationFrame = frame;

      if( !isViewerActive() && !hiddenMode )
      {
        showAnimationFrame( true );
      }
    }
  }

  /**
   * The panel is built and sized once from the model's 3D window size; the frame is reused, but
   * its contents are rebuilt and packed each time.
   */
  public void openAnimation3D()
  {
    if( engine.appletMode )
    {
      return; // 3D animation is not supported in applets
    }

    if( root.getAnimation3D() == null )
    {
      return; // Animation has not been connected to the model
    }

    if( get().animation3D == null )
    {
      animation3D = new Animation3DPanel( root.getAnimation3D() );
      animation3D.init3D();
      animation3D.setPreferredSize( root.getAnimation3D().getWindowSize() );
    }

    if( animation3DFrame == null )
    {
      animation3DFrame = new JFrame("Model 3D Animation");
    }

    JFrame frame = animation3DFrame;

    frame.getContentPane().removeAll();
    frame.getContentPane().setLayout(new BorderLayout());
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.setResizable(true);

    frame.getContentPane().add(animation3D, BorderLayout.CENTER);

    frame.setState(JFrame.NORMAL);

    frame.pack();

    frame.show();
    frame.show();

    updateAnimation(true);
  }

  public static JFrame getAnimationFrame()
  {
    return engine.animationFrame;
  }

  public static void showAnimationFrame( boolean show )
  {
    showFrame( engine.animationFrame, show );
  }

  /**
   * Validates the frame before showing it. When shown in the viewer, the frame's single animation
   * panel is fully redrawn.
   */
  static void showFrame( JFrame frame, boolean show )
  {
    if( frame != null )
    {
      if( !frame.isValid() ) frame.validate();

      if( show )
      {
        if( !frame.isVisible() )
        {
          frame.show();

          if( isViewerActive() )
          {
            getPanel( frame ).update( true );
          }
        }
      }
      else
      {
        if( frame.isVisible() )
        {
          frame.hide();
        }
      }
    }
  }

  private JFrame findStructureFrame( String name )
  {
    JFrame frame;

    for( int i = 0; i < structureFrames.size(); i ++ )
    {
      frame = (JFrame)structureFrames.get( i );

      if( frame.getName().equals( name ) )
      {
        return frame;
      }
    }

    return null;
  }

  /**
   * The frame is given the view's name, which findStructureFrame matches; the panel gets a
   * 25-pixel margin on each axis.
   */
  private JFrame createStructureFrame( String name )
  {
    JFrame frame = new JFrame();

    frame.setName( name );
    frame.getContentPane().setLayout(new BorderLayout());
    frame.setBackground( Color.white );
    frame.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );

    StructurePanel structPanel = new StructurePanel( name );
    Dimension dim = new Dimension( structPanel.getWidth() + 25, structPanel.getHeight() + 25 );

    structPanel.setSize( dim );
    structPanel.setPreferredSize( dim );

    frame.getContentPane().add( structPanel );

    frame.pack();

    return frame;
  }

  private void closeStructures()
  {
    JFrame frame;

    for( int i = 0; i < structureFrames.size(); i ++ )
    {
        frame = (JFrame)structureFrames.get(i);
        frame.dispatchEvent( new WindowEvent( frame, WindowEvent.WINDOW_CLOSING ) );
        frame.dispatchEvent( new WindowEvent( frame, WindowEvent.WINDOW_CLOSED ) );
    }

    structureFrames.clear();
  }

  private void updateStructures( boolean full )
  {
    for( int i = 0; i < structureFrames.size(); i ++ )
    {
      AnimationPanel panel = getPanel( (JFrame)structureFrames.get( i ) );

      if( panel != null )
      {
        panel.update( full );
      }
    }
  }

  public JFrame getStructureFrame( String name )
  {
    JFrame frame = findStructureFrame( name );

    if( frame != null )
    {
      return frame;
    }

    frame = createStructureFrame( name );

    structureFrames.add( frame );
    return frame;
  }

  public void showStructureFrame( String name, boolean show )
  {
    JFrame frame = findStructureFrame( name );

    if( frame != null )
    {
      showFrame( frame, show );
    }
  }

  /**
   * scale is a percentage, for example 150 zooms to 1.5. An empty or null name means the main
   * animation frame, but when that frame also holds a toolbar, getPanel yields null and nothing is
   * zoomed.
   */
  void setPanelScale( String frameName, int scale )
  {
    AnimationPanel panel;
    double newScale = scale / 100.0;

    if( frameName == null || frameName.equals("") )
    {
      panel = getPanel( getAnimationFrame() );
    }
    else
    {
      panel = getPanel( findStructureFrame( frameName ) );
    }

    if( panel != null )
    {
      panel.zoomCenter( newScale );
    }
  }

  /**
   * Finds a panel only when the content pane holds exactly one component and that component is an
   * AnimationPanel.
   */
  private static AnimationPanel getPanel(JFrame frame)
  {
    if(frame != null)
    {
      Container container = frame.getContentPane();

      if(container.getComponentCount() == 1)
      {
        Component comp = container.getComponent(0);

        if( comp != null && comp instanceof AnimationPanel )
          return (AnimationPanel)comp;
      }
    }

    return null;
  }

  public static void setHiddenMode()
  {
    engine.hiddenMode = true;
  }

  public static void resetTime()
  {
    engine.timeManager.resetDelay();
  }

  public void updateAnimation(boolean full)
  {
    if( animation != null )
    {
      animation.update( full );
    }

    if( animation3D != null )
    {
      animation3D.update( full );
    }

    updateStructures(full);
  }

  boolean isInteractive()
  {
    return animation != null || animation3D != null;
  }

  /**
   * Blocks until this caller's turn comes. The mutex is not reentrant, so a thread that already
   * holds it and calls this again waits for ever.
   */
  public boolean lockUpdates()
  {
    updateMutex.acquire();
    return true;
  }

  public boolean unlockUpdates()
  {
    updateMutex.release();
    return true;
  }

  /**
   * Retries the join after any interruption, so it returns only once the thread has ended.
   */
  public static void joinThread( Thread t )
  {
    boolean joined = false;
    while( !joined )
    {
      try
      {
        t.join();
        joined = true;
      }
      catch( Throwable e )
      {
      }
    }
  }

  public static String getNativeNumLibsPath()
  {
    return nativeNumLibsPath;
  }

  static long getStamp()
  {
    return engine.stamp;
  }

  static void increaseStamp()
  {
    engine.stamp ++;
  }

  public boolean isOptimizationEnabled()
  {
    return experiment instanceof OptimizationExperiment;
  }

  public static void loadLibrary( String libraryName )
  {
      loadLibrary( libraryName, false );
  }

  public static void loadNNMWrapper()
  {
      loadLibrary( binPath + nativeNNMWrapperLibName, true );
  }

  /**
   * Outside the viewer, a full name with a directory is loaded as that file (platform name from
   * System.mapLibraryName); otherwise a set binPath is tried first as a full ".dll" path, with a
   * fallback to the library path. Inside the viewer, loading goes through ModelStarter by reflection.
   * UnsatisfiedLinkError is an Error, so it passes by the final catch unwrapped.
   */
  static void loadLibrary( String libName, boolean fullName )
  {
    try
    {
      if( !isViewerActive() )
      {
        java.io.File file = new java.io.File( libName );
        if( fullName && file.getParent() != null )
        {
          // Example: "lib/x" with fullName loads lib/ plus the platform name for x, such as
          // libx.so on Linux or x.dll on Windows.
          System.load( new java.io.File( file.getParentFile(), System.mapLibraryName( file.getName() ) ).getAbsolutePath() );
        }
        else if( binPath != null && binPath.length() != 0 )
        {
          try
          {
            // This path is tried as given with ".dll" added. On failure, the standard library path
            // is searched by the short name.
            System.load( binPath + libName + ".dll" );
          }
          catch( UnsatisfiedLinkError ule )
          {
            // Assuming libName is standard library name, for example "nmwrap" not "nmwrap.dll"
            if( System.mapLibraryName( libName ).length() < 1 )
            {
              throw new UnsatisfiedLinkError();
            }
            System.loadLibrary( libName );
          }
        }
        else
        {
          if( System.mapLibraryName( libName ).length() < 1 )
          {
            throw new UnsatisfiedLinkError();
          }
          System.loadLibrary( libName );
        }
      }
      else
      {
        // inside the viewer the library is loaded through ModelStarter of the system class loader
        Class cls = Class.forName( "com.xj.anylogic.ModelStarter",
                                   true,
                                   ClassLoader.getSystemClassLoader() );
        Method m;
        if( fullName )
        {
            m = cls.getMethod( "loadLibraryByFilename",
                           new Class[] { Class.forName( "java.lang.String" ) } );

            m.invoke( null, new Object[] { libName } );
        }
        else
        {
            try
            {
                m = cls.getMethod( "loadLibraryInPath",
                    new Class[] { Class.forName( "java.lang.String" ), Class.forName( "java.lang.String" ) } );

                m.invoke( null, new Object[] { binPath, libName } );
            }
            catch (Exception any)
            {
                m = cls.getMethod( "loadLibrary",
                    new Class[] { Class.forName( "java.lang.String" ) } );

                m.invoke( null, new Object[] { libName } );
            }
        }
      }
    }
    catch( Exception e )
    {
        throw new RuntimeException( "Error loading library \"" + libName + "\"" );
    }
  }

  /**
   * Walks the ready threads, then the delayed ones, then the suspended ones, switching lists as
   * each runs out; remove does nothing.
   */
  Iterator threads()
  {
    return new Iterator()
    {
      public boolean hasNext()
      {
        while( true )
        {
          if( it.hasNext()  )
          {
            return true;
          }

          switch( currentGroup )
          {
            case READY:
              it = threadsDelayed.iterator();
              currentGroup = DELAYED;
              continue;

            case DELAYED:
              it = threadsSuspended.iterator();
              currentGroup = SUSPENDED;
              continue;

            case SUSPENDED:
              return false;
          }
        }
      }

      public Object next()
      {
        while( true )
        {
          if( it.hasNext() )
          {
            return it.next();
          }
          else
          {
            switch( currentGroup )
            {
              case READY:
                it = threadsDelayed.iterator();
                currentGroup = DELAYED;
                continue;

              case DELAYED:
                it = threadsSuspended.iterator();
                currentGroup = SUSPENDED;
                continue;

              case SUSPENDED:
                return it.next();
            }
          }
        }
      }

      public void remove()
      {
      }

      private Iterator it = threadsReady.iterator();
      private int currentGroup = READY;

      private static final int READY = 0;
      private static final int DELAYED = 1;
      private static final int SUSPENDED = 2;
    };
  }

  /**
   * Returns the latest entry, so runResults must hold at least one.
   */
  static RunResults getCurrentRunResults()
  {
    return (RunResults)engine.runResults.get( engine.runResults.size() - 1 );
  }

  /**
   * The model counts as running in the viewer when the engine class came from a class loader other
   * than the system one.
   */
  public static boolean isViewerActive()
  {
      try
      {
          return engine.getClass().getClassLoader() != ClassLoader.getSystemClassLoader();
      }
      catch( Throwable e )
      {
          return false;
      }
  }

  public void setMaxRealTimeStep( long msec )
  {
    varMaxRealTimeStep = msec;
  }

  /**
   * Resolves a dotted path such as "root.a.b" from the root, whose name must match the first part;
   * null when the path is empty or any part is not found.
   */
  public ActiveObject findObjectByName( String name )
  {
      StringTokenizer st = new StringTokenizer( name, "." );
      String token;

      if( !st.hasMoreTokens() )
      {
          return null;
      }

      ActiveObject obj = getRoot();

      token = st.nextToken();

      if( obj == null || !token.equals( obj.getName() ) )
      {
          return null;
      }

      while( obj != null && st.hasMoreTokens() )
      {
          token = st.nextToken();

          obj = obj.findObjectByName( token );
      }

      return obj;
  }

  public native void detachCallback();

  /**
   * Ticket lock: each acquire takes the next ticket and waits until it is being served and the
   * lock is free, so waiters get the lock in arrival order.
   */
  static final class Mutex
  {
    public void acquire()
    {
      synchronized( this )
      {
        // Waiters are served first come, first served, so the engine thread cannot take the lock
        // back at once after each step while others wait.
        long ticket = nextTicket++;

        while( inuse || ticket != nowServing )
        {
          try
          {
            wait();
          }
          catch( InterruptedException e )
          {
          }
        }

        // Moving on to the next ticket here lets the following waiter go once release clears inuse
        // and wakes all waiters.
        nowServing++;
        inuse = true;
      }
    }

    public synchronized void release()
    {
      inuse = false;
      notifyAll();
    }

    protected boolean inuse = false;
    private long nextTicket = 0;
    private long nowServing = 0;
  }

  /**
   * FIFO queue of engine commands with blocking take; set wakes one waiter.
   */
  static final class Event
  {
    public synchronized void set( int command )
    {
      commands.add( new Integer( command ) );
      notify();
    }

    public synchronized int waitEvent()
    {
      // After one wait, an empty queue (for example on an interrupt) is reported as an underflow
      // and yields IDLE instead of blocking again.
      if( commands.size() == 0 )
      {
        try
        {
          wait();
        }
        catch( InterruptedException e )
        {
        }
      }

      if( !commands.isEmpty() )
      {
        lastCommand = (Integer)commands.remove( 0 );
      }
      else
      {
        debugTrace( "Engine error: Command queue underflow" );
        lastCommand = COMMAND_IDLE;
      }

      return lastCommand;
    }

    public synchronized boolean isAvailable()
    {
      return !commands.isEmpty();
    }

    /**
     * Read without the lock; execute uses it to learn whether the command that ended the
     * replication was RUN.
     */
    public int getLastCommand()
    {
      return lastCommand;
    }

    private int lastCommand = COMMAND_IDLE;
    private ArrayList commands = new ArrayList();
  }

}
