/*
 * Drives the continuous part of a simulation: it sizes state arrays for differential (Y) and
 * algebraic (X) unknowns, builds a NumMethod from the method id the ContinuousEngineCallBack
 * reports, and advances time from one Run call to the next. The numeric method calls back through
 * FEX, which pushes trial states into the engine and returns right-hand sides, and through SOLOUT,
 * which handles each output point and checks predicates. When SOLOUT reports a predicate switch,
 * Run(double) bisects between saved snapshots (Y0/X0 at T0, Y1/X1 at T1) to find the switching
 * time. Run() solves for consistent algebraic values before integration starts, and static tables
 * map method signatures to ids, including native methods registered at runtime.
 */
package com.xj.solvers;

import com.xj.jnumeric.NumMethod;
import com.xj.jnumeric.nativemethod.MethodSpecBase;
import com.xj.jnumeric.nativemethod.MethodSpecBuilder;
import com.xj.jnumeric.nativemethod.NativeNumMethod;
import com.xj.jnumeric.nmCallBackFunctions;

public class ScalarEquationsSolver implements nmCallBackFunctions
{

   /**
    * Method value before a solver is chosen, kept when both counts are zero; intMethod also
    * returns it for an unknown signature.
    */
   public static final int mNull = -1;
   public static final int mDefault = 0;
   public static final int mRK4 = 1;
   public static final int mRK45 = 2;
   public static final int mRK853 = 4;
   public static final int mLSODI = 5;
   public static final int mNewton = 6;
   public static final int mPowell = 7;
   public static final int mRADAU5dae = 9;
   public static final int mRADAU5 = 10;
   public static final int mNewtonM = 11;
   public static final int mNewtonF = 12;
   public static final int mAutoNAE = 13;
   public static final int mAutoODE = 14;
   public static final int mAutoDAE = 15;
   public static final int mRK45_N = 16;
   public static final int mRK853_N = 17;
   public static final int mDebugODE = 18;
   public static final int mEulerODE = 19;
   public static final int mEulerDAE = 20;

   /**
    * Ids at or above this value name native methods registered through addExMethod; the factories
    * look them up in exMethods.
    */
   public static final int mNativeBase = 1000;

   /**
    * Codes passed to ErrorPcs for initialization or solver creation failures and for a bisection
    * that can't converge; SOLOUT returns nmNumMethodError-1 when predicate evaluation fails.
    */
   public static final int nmNumMethodError = 26;
   public static final int nmSwitchingError = 27;

   /**
    * Numbers of differential (Y) and algebraic (X) unknowns; CreateSelf rebuilds everything when
    * either changes.
    */
   private int SDEN = 0;
   private int SAEN = 0;
   /**
    * Set by SOLOUT after each output point and read by Run after every SOLVE to decide whether a
    * switch occurred.
    */
   protected boolean PredSwitching = false;
   protected String errMssg = null;
   /**
    * Cleared by Run() so that the next Run(EndTime) reloads the state from the engine through
    * Initialize.
    */
   private boolean Initialized = false;
   public int Method = mDefault;
   public int Error = 0;
   /**
    * Passed to every SOLVE: Run sets Continuation after a step with no switch, while
    * RestoreFromT0/T1 set it back to Beginning.
    */
   public int ISTART = NumMethod.Beginning;
   /**
    * True only during the algebraic solve in Run(); SOLOUT then skips predicate checks.
    */
   public boolean TimeGap = false;

   /* Variables */
   private double[] Y = null;
   private double[] X = null;
   /**
    * Y0/X0 hold the state at T0, the bracket end without a switch; Y1/X1 hold the state at T1,
    * where predicates had switched.
    */
   private double[] Y0 = null;
   private double[] X0 = null;
   private double[] Y1 = null;
   private double[] X1 = null;
   private double T = 0;
   private double T0 = 0;
   private double T1 = 0;
   /**
    * Return code of the last SOLVE call.
    */
   private int IER = 0;
   private int IOUT = 1;
   protected NumMethod Solver = null;
   protected ContinuousEngineCallBack CEngine = null;
   protected EngineCallback MEngine = null;

   /**
    * Intervals shorter than this are not integrated; Run only evaluates formulas at the end time.
    */
   protected static double DeltaMin = 100 * NumMethod.DeltaMin();

   public ScalarEquationsSolver()
   {
   }

   /**
    * The engines must be stored before CreateSelf, because the solver factories ask CEngine for
    * the method id and fixed step.
    */
   public ScalarEquationsSolver(int DEN, int AEN, ContinuousEngineCallBack CEng, EngineCallback MEng) throws nmException
   {
      CEngine = CEng;
      MEngine = MEng;
      CreateSelf(DEN, AEN);
   }

   /**
    * Sizes the arrays and picks the solver family: ODE when only SDEN>0, NAE when only SAEN>0, DAE
    * when both, none when both are zero. Y1/X1 are dropped, so CreateXY1 sizes them anew.
    */
   private void CreateSelf(int DEN, int AEN) throws nmException
   {
      SDEN = DEN;
      SAEN = AEN;
      Y1 = null; X1 = null;
      // Reset first so that with zero sizes Method stays mNull; the factories overwrite it
      // otherwise.
      Method = mNull;
      if (SDEN > 0) {Y = new double[SDEN]; Y0 = new double[SDEN];}
      if (SAEN > 0) {X = new double[SAEN]; X0 = new double[SAEN];}
      if (DEN > 0 && AEN == 0) //ode
        Solver = getODESolver();
      else if (DEN == 0 && AEN > 0) //nae
        Solver = getNAESolver();
      else if (DEN == 0 && AEN == 0) //none
        Solver = null;
      else
        Solver = getDAESolver(); //dae
   }

   private void Initialize() throws nmException
   {

      // With a CContinuousEngine the current equation counts are rechecked, so a model whose size
      // changed gets new arrays and a new solver.
      if (CEngine instanceof CContinuousEngine)
      {
        int DEN = ((CContinuousEngine) CEngine).getDEN();
        int AEN = ((CContinuousEngine) CEngine).getAEN();
        if (SDEN != DEN ||
            SAEN != AEN)
          CreateSelf(DEN, AEN);
      }
      /* Get current values of state variables */
      CEngine.getScalarPhaseVector(Y,X);
      // The snapshot is set equal to the live state, so the first bracket starts from the values
      // just read.
      if (SDEN > 0) for (int i = 0; i < SDEN; i++) Y0[i] = Y[i];
      if (SAEN > 0) for (int i = 0; i < SAEN; i++) X0[i] = X[i];
      Initialized = true;
   }

   public String getLastError()
   {
     return errMssg;
   }

   public int getDEN() {return SDEN;};
   public int getAEN() {return SAEN;};

   /**
    * Stores the engine's ODE method id in Method and builds the matching solver; RK4 and Euler
    * take the engine's fixed step. Ids from mNativeBase up are looked up in exMethods, and
    * anything unmatched throws nmException.
    */
   private NumMethod getODESolver() throws nmException
   {
      Method = CEngine.getCurrentMethodForODE();
      switch (Method)
      {
        case mRK4 : return new com.xj.jnumeric.ODE.RK4(this,SDEN,SAEN,CEngine.getFixedStep());
        case mRK45 : return new com.xj.jnumeric.ODE.DOPRI5(this,SDEN,SAEN);
        case mEulerODE : return new com.xj.jnumeric.ODE.EulerExp(this,SDEN,SAEN,CEngine.getFixedStep());
        case mRK853 : return new com.xj.jnumeric.ODE.Dop853(this,SDEN,SAEN);
        case mRADAU5 : return new com.xj.jnumeric.ODE.Radau5(this,SDEN,SAEN);
        case mAutoODE : return new com.xj.jnumeric.ODE.LSODA(this,SDEN,SAEN);
        case mDebugODE : return new com.xj.jnumeric.ODE.LSODA_Debug(this,SDEN,SAEN);
        default:
          if (Method >= mNativeBase)
          {
            /* Try to match to native method */
            NativeNumMethod NNMethod = getNativeSolver(Method);
            if (NNMethod != null) return NNMethod;
          }
          throw new nmException("Numeric ODE-method is not supported");
      }
   }

   /**
    * Same scheme for mixed systems; mAutoDAE and mRADAU5dae both build Radau5Dae.
    */
   private NumMethod getDAESolver() throws nmException
   {
      Method = CEngine.getCurrentMethodForDAE();
      switch (Method)
      {
        case mEulerDAE : return new com.xj.jnumeric.DAE.EulerNtn(this,SDEN,SAEN,CEngine.getFixedStep());
        case mRK45_N : return new com.xj.jnumeric.DAE.DprNtn(this,SDEN,SAEN);
        case mRK853_N : return new com.xj.jnumeric.DAE.Dpr853Ntn(this,SDEN,SAEN);
        case mLSODI : return new com.xj.jnumeric.DAE.LSODI(this,SDEN,SAEN);
        case mAutoDAE : return new com.xj.jnumeric.DAE.Radau5Dae(this,SDEN,SAEN);
        case mRADAU5dae : return new com.xj.jnumeric.DAE.Radau5Dae(this,SDEN,SAEN);
        default:
          if (Method >= mNativeBase)
          {
            /* Try to match to native method */
            NativeNumMethod NNMethod = getNativeSolver(Method);
            if (NNMethod != null) return NNMethod;
          }
          throw new nmException("Numeric DAE-method is not supported");
      }
   }

   /**
    * Same scheme for purely algebraic systems; Run() also calls it to get a separate solver for
    * the initial point.
    */
   private NumMethod getNAESolver() throws nmException
   {
      Method = CEngine.getCurrentMethodForNAE();
      switch (Method)
      {
        case mNewton : return new com.xj.jnumeric.NAE.Newton_NAE_G(this,SDEN,SAEN);
        case mPowell : return new com.xj.jnumeric.NAE.Powell(this,SDEN,SAEN);
        case mNewtonM : return new com.xj.jnumeric.NAE.Newton_NAE_M(this,SDEN,SAEN);
        case mNewtonF : return new com.xj.jnumeric.NAE.Newton_NAE_F(this,SDEN,SAEN);
        case mAutoNAE : return new com.xj.jnumeric.NAE.Auto_NAE(this,SDEN,SAEN);
        default:
          if (Method >= mNativeBase)
          {
            /* Try to match to native method */
            NativeNumMethod NNMethod = getNativeSolver(Method);
            if (NNMethod != null) return NNMethod;
          }
          throw new nmException("Numeric NAE-method is not supported");
      }
   }

   /**
    * Linear scan of the registered native methods by id; the first match is wrapped with its
    * parsed spec, and null means no match, which the callers turn into nmException.
    */
   private NativeNumMethod getNativeSolver(int id)
   {
      for (java.util.Enumeration it = exMethods.elements(); it.hasMoreElements();)
      {
        ExMethodDescr n = (ExMethodDescr)it.nextElement();
        if (n.id == id) return new NativeNumMethod(this,SDEN,SAEN,n.spec);
      }
      return null;
   }

   /**
    * Advances from the engine time to EndTime. Returns true when the step ended with no predicate
    * switch. Returns false when a switch point was bracketed, when a breakpoint was hit, or when
    * an error was reported through ErrorPcs.
    */
   public boolean Run(double EndTime)
   {
           double rtol,atol;
           int iout = 1;
           /* Get Engine tolerance */
           double TTolerance = CEngine.getTTolerance();
           rtol = CEngine.getRTolerance();
           atol = CEngine.getATolerance();
           boolean retVal = true;
           boolean isSingleStep = true;
           /* Continue (Resume) running */
           T0 = MEngine.getTime();
           // Zero-length interval: nothing to integrate or check.
           if (T0 == EndTime) return true;
           // Intervals too short to integrate, and models with no unknowns, only get formulas and
           // a time-only predicate search.
           if (T0+DeltaMin >= EndTime) return RunFormulas(EndTime);
           if (SDEN == 0 && SAEN == 0) return RunFormulas(EndTime);
           /* Check for initialization */
           try
           {
             // Initialization runs lazily on the first step after construction or after Run().
             if (!Initialized) Initialize();
           }
           catch (Throwable e)
           {
             Error = nmNumMethodError;
             errMssg = "Initialization error: "+e.toString();
             CEngine.ErrorPcs(Error);
             retVal = false;
             return retVal;
           }
           // Solver.Time must be set first, because KeepToT0 copies Solver.Time into T0 along with
           // Y/X into Y0/X0.
           Solver.Time = T0;
           KeepToT0();
           T = T0;
           double SwitchPointTime = EndTime;
           /* Find end of the current step */
           iout = 1; /* Report step-by-step */
           Error = 0;
           // iout=1 makes SOLOUT run at each output point, so integration can stop early with
           // nmPredicatesTrue; Solver.Time then holds the time actually reached.
           IER = Solver.SOLVE(T,SwitchPointTime,Y,X,ISTART,iout,rtol,atol);
           T = Solver.Time;
           if (IER != 0)
           {
             switch (IER)
             {
                  // nmPredicatesTrue means a predicate switch or a breakpoint; a breakpoint ends
                  // the step here, and a switch goes on to the bisection below.
                  case NumMethod.nmPredicatesTrue : /* Breakpoint or predicate switching */
                           if (MEngine.checkBreakpoint()) return false;
                           break;
                  default :
                           Error = IER;
                           switch (IER)
                           {
                             // For these two codes FEX or SOLOUT has already filled errMssg, so it
                             // is not overwritten.
                             case NumMethod.nmEquationError:
                             case NumMethod.nmFormulaError:
                             break;
                             default: errMssg = Solver.ErrorToString(IER);
                           }
                           CEngine.ErrorPcs(IER);
                           return false;
             }
           }
           /* Check the predicates */
           boolean log = PredSwitching;
           isSingleStep = !log;
           if (log) //PredSwitching
           {
             /* Bisection search for switching point */
             CreateXY1();
             KeepToT1();
             while (true)
             {
               // Each pass rewinds to T0 and integrates toward the midpoint. If predicates switch,
               // the stop time becomes the new T1; otherwise it becomes the new T0. Example: T0=0,
               // T1=1 gives a target of 0.5; with no switch T0=0.5 and the next target is 0.75.
               double dt = Math.abs(T1-T0);
               // Ends only when the time bracket is within TTolerance and every state component
               // agrees within tolerance; the switched side, T1, is then made current.
               if (dt <= TTolerance &&
                   EstimateSwitchTolerance(atol, rtol)) //real TTolerance and TTolerance in phase vars
               {
                 RestoreFromT1();
                 break;
               }
               // The bracket has shrunk below the relative time resolution NumMethod.DeltaT*T1
               // without the states agreeing, so the search stops with nmSwitchingError.
               if (dt < NumMethod.DeltaT * T1) {Error = nmSwitchingError; break;}
               RestoreFromT0();
               SwitchPointTime = T0+0.5*dt;
               /* Run TO Switchpoint */
               iout = 1; /* Report step-by-step */
               // After a pass with no switch, T0 was just set to the state the integrator reached,
               // so it continues from there; after a switched pass it restarts from the restored
               // T0.
               ISTART = (log)?(NumMethod.Beginning):(NumMethod.Continuation);
               IER = Solver.SOLVE(T,SwitchPointTime,Y,X,ISTART,iout,rtol,atol);
               T = Solver.Time;
               if (IER != 0)
               {
                 isSingleStep = false;
                 switch (IER)
                 {
                      case NumMethod.nmPredicatesTrue : /* Breakpoint or predicate switching */
                               if (MEngine.checkBreakpoint()) return false;
                               break;
                      default :
                               Error = IER;
                               switch (IER)
                               {
                                 case NumMethod.nmEquationError:
                                 case NumMethod.nmFormulaError:
                                 break;
                                 default: errMssg = Solver.ErrorToString(IER);
                               }
                               CEngine.ErrorPcs(IER);
                               return false;
                 }
               }
               // PredSwitching reflects the last SOLOUT call of this pass.
               log = PredSwitching;
               if (log) KeepToT1();
               else KeepToT0();
             }
           }
           // SaveXY copies the final state into Y0/X0, pushes it into the engine and re-runs
           // formulas.
           MEngine.setTime(T);
           SaveXY(); // save state var intermediate values
           // After a bisection, ISTART keeps the value the search left, normally Beginning from
           // RestoreFromT1, so the next step restarts the method.
           if (isSingleStep) ISTART = NumMethod.Continuation; /* Reset ISTART */
           return isSingleStep;
   }

   /**
    * Prepares the initial point: runs formulas, loads the state, and, when there are algebraic
    * unknowns, solves them at the current time with a separate NAE solver. Returns true on success
    * or when that solve reports nmPredicatesTrue.
    */
   public boolean Run()
   {

           double rtol, atol;
           boolean retVal = true;

           rtol = CEngine.getRTolerance();
           atol = CEngine.getATolerance();
           try {CEngine.formulasExecute();}
           catch (Throwable e)
           {
             Error = NumMethod.nmFormulaError;
             errMssg = "Error during formulas evaluation: "+e.toString();
             e.printStackTrace();
             CEngine.ErrorPcs(Error);
             retVal = false;
             return retVal;
           }

           /* Check for initialization */
           try
           {
             // Unlike Run(EndTime), this always reinitializes, so size changes and new engine
             // values are picked up.
             Initialize();
           }
           catch (Throwable e)
           {
             Error = nmNumMethodError;
             errMssg = "Initialization error: "+e.toString();
             CEngine.ErrorPcs(Error);
             retVal = false;
             return retVal;
           }
           /* Find end of the initial step */
           Initialized = false;
           if (SAEN > 0) /* Run NAE solver */
           {
             NumMethod NAESolver;
             // getNAESolver overwrites Method, so the saved id is put back and Method keeps naming
             // the main solver.
             try {int savedMethod = Method; NAESolver = getNAESolver(); Method = savedMethod;}
             catch (Throwable e)
             {
               Error = nmNumMethodError;
               errMssg = "Unable to instantiate solver: "+e.toString();
               CEngine.ErrorPcs(Error);
               return false;
             }
             T = MEngine.getTime();
             NAESolver.Time = T;
             // Makes SOLOUT skip predicate checks during this solve.
             TimeGap = true;
             ISTART = NumMethod.Beginning;
             int iout = 1; /* Report step-by-step */
             Error = 0;
             // Start and end time are both T, so the solve runs at a fixed time.
             IER = NAESolver.SOLVE(T,T,Y,X,ISTART,iout,rtol,atol);
             TimeGap = false;
             CEngine.saveDelayPoint();
             if (IER != 0)
             {
               Error = IER;
               switch (IER)
               {
                    // Counted as success, though Error keeps the value IER.
                    case NumMethod.nmPredicatesTrue :
                             return true;
                    case NumMethod.nmEquationError : break;
                    case NumMethod.nmFormulaError : break;
                    default:
                             errMssg = NAESolver.ErrorToString(IER);
               }
               CEngine.ErrorPcs(IER);
               return false;
             }

           }
           else CEngine.saveDelayPoint();
           ISTART = NumMethod.Continuation;
           return retVal;
   }

   /**
    * Each component must satisfy 0.1*|a1-a0| <= rtol*|a1+a0|/2 + atol. Example: Y0=1.0, Y1=1.02,
    * rtol=1e-3, atol=1e-6 gives 0.002 against about 0.00101, so the result is false and bisection
    * goes on. The negated form also rejects NaN.
    */
   private boolean EstimateSwitchTolerance(double atol, double rtol)
   {
           double x, dx;
           for (int i = 0; i < SDEN; i++)
           {
             dx = Math.abs(Y1[i]-Y0[i]);
             x = Math.abs(Y1[i]+Y0[i])/2;
             if (!(0.1*dx <= x*rtol+atol)) return false;
           }
           for (int i = 0; i < SAEN; i++)
           {
             dx = Math.abs(X1[i]-X0[i]);
             x = Math.abs(X1[i]+X0[i])/2;
             if (!(0.1*dx <= x*rtol+atol)) return false;
           }
           return true;
   }

   /**
    * Right-hand-side callback: pushes the trial state and time into the engine, re-runs formulas
    * and fills F for Y and G for X. Returns nmFormulaError or nmEquationError with errMssg set on
    * failure, and Error otherwise.
    */
   public int FEX(double T, double[] Y, double[] X, double[] F, double[] G)
   {
           CEngine.putScalarPhaseVector(Y,X);
           MEngine.setTime(T);
           Error = 0;

           try {CEngine.formulasExecute();}
           catch (Throwable e)
           {
             errMssg = "Error during formulas evaluation: "+e.toString();
             e.printStackTrace();
             return NumMethod.nmFormulaError;
           }

           try {CEngine.getScalarRP(F,G);}
           catch (Throwable e)
           {
             errMssg = "Error during equation right part evaluation: "+e.toString();
             return NumMethod.nmEquationError;
           }
           return Error;
   }

   /**
    * Output-point callback: saves a delay point before pushing the new state, re-runs formulas and
    * updates PredSwitching. Returns nmPredicatesTrue on a switch or breakpoint, nmSuccess
    * otherwise, and nmNumMethodError-1 on predicate errors.
    */
   public int SOLOUT(double T, double[] Y, double[] X)
   {
           CEngine.saveDelayPoint();
           CEngine.putScalarPhaseVector(Y,X);
           MEngine.setTime(T);
           Error = 0;

           try {CEngine.formulasExecute();}
           catch (Throwable e)
           {
             errMssg = "Error during formulas calculation: "+e.toString();
             return NumMethod.nmFormulaError;
           }

           try
           {
             if (TimeGap) PredSwitching = false;
             else PredSwitching = MEngine.checkPredicates();
           }
           catch (Throwable e)
           {
             errMssg = "Error during predicates evaluation: "+e.toString();
             return (nmNumMethodError-1);
           }

           if (Error != 0) return (nmNumMethodError-1);
           // Breakpoints also stop the numeric method; Run tells them apart from switches with
           // checkBreakpoint.
           return (PredSwitching || MEngine.checkBreakpoint())?(NumMethod.nmPredicatesTrue):(NumMethod.nmSuccess);
   }

////////////////////// UTIL Routines /////////////////////////////////

   private void SaveXY()
   {
           /* Copy current Y,X to Y0,X0, and update Engine */
           if (Y != null)
             for (int i = 0; i < SDEN; i++) Y0[i] = Y[i];
           if (X != null)
             for (int i = 0; i < SAEN; i++) X0[i] = X[i];
           CEngine.putScalarPhaseVector(Y,X);
           try {CEngine.formulasExecute();} catch (Throwable e) {}
   }

   /**
    * Allocated only once per size; CreateSelf nulls Y1/X1 so new sizes get new arrays.
    */
   private void CreateXY1()
   {
           if (X1 == null && SAEN > 0) X1 = new double[SAEN];
           if (Y1 == null && SDEN > 0) Y1 = new double[SDEN];
   }

   /**
    * Records the current solver time and state as the bracket end without a switch.
    */
   private void KeepToT0()
   {
           T0 = Solver.Time;
           if (Y != null)
             for (int i = 0; i < SDEN; i++) Y0[i] = Y[i];
           if (X != null)
             for (int i = 0; i < SAEN; i++) X0[i] = X[i];
   }

   /**
    * Records the current solver time and state as the switched bracket end; CreateXY1 must have
    * run first.
    */
   private void KeepToT1()
   {
           T1 = Solver.Time;
           if (Y != null)
             for (int i = 0; i < SDEN; i++) Y1[i] = Y[i];
           if (X != null)
             for (int i = 0; i < SAEN; i++) X1[i] = X[i];
   }

   /**
    * Rewinds the live state, engine time and formulas to T0, and sets ISTART to Beginning so the
    * next SOLVE starts again from this state.
    */
   private void RestoreFromT0()
   {
           T = T0;
           MEngine.setTime(T0);
           if (Y != null)
             for (int i = 0; i < SDEN; i++) Y[i] = Y0[i];
           if (X != null)
             for (int i = 0; i < SAEN; i++) X[i] = X0[i];
           CEngine.putScalarPhaseVector(Y,X);
           // A formula failure is recorded in Error instead of being thrown.
           try {CEngine.formulasExecute();} catch (Throwable e) {Error = NumMethod.nmFormulaError;}
           /* Restore ISTART */
           ISTART = NumMethod.Beginning;
   }

   private void RestoreFromT1()
   {
           T = T1;
           MEngine.setTime(T1);
           if (Y != null)
             for (int i = 0; i < SDEN; i++) Y[i] = Y1[i];
           if (X != null)
             for (int i = 0; i < SAEN; i++) X[i] = X1[i];
           CEngine.putScalarPhaseVector(Y,X);
           try {CEngine.formulasExecute();} catch (Throwable e) {Error = NumMethod.nmFormulaError;}
           /* Restore ISTART */
           ISTART = NumMethod.Beginning;
   }

   /**
    * Time-only switch search: sets the time to EndTime and evaluates; if predicates hold, it
    * bisects the time between lTime and rTime without integrating and returns false. Example:
    * lTime=0, rTime=0.004, TTolerance=0.001 gives tries at 0.002 and 0.001; if both switch, it
    * stops at 0.001.
    */
   private boolean RunFormulas(double EndTime)
   {
           boolean retVal = true;
           double TTolerance = CEngine.getTTolerance();
           try
           {
             /* Execute last step */
             double lTime = MEngine.getTime();
             double rTime = EndTime;
             MEngine.setTime(EndTime);
             CEngine.formulasExecute();
             /* Check predicates */
             boolean log = MEngine.checkPredicates();
             if (log) // Predicates on
             {
               retVal = false;
               while (true)
               {
                 double dt = rTime-lTime;
                 if (dt <= TTolerance)
                 {
                   // A bracket that starts within tolerance with predicates on needs no search.
                   if (log) break;
                   // The last try was off, so the switched side rTime is evaluated; if the ends
                   // coincide, time is nudged forward by a tenth of the tolerance.
                   if (rTime > lTime) MEngine.setTime(rTime);
                   else MEngine.setTime(rTime+0.1*TTolerance);
                 }
                 else MEngine.setTime(lTime+0.5*dt);
                 CEngine.formulasExecute();
                 log = MEngine.checkPredicates();
                 if (log) //still on
                 {
                   rTime = MEngine.getTime();
                   if (rTime - lTime <= TTolerance) break; //Real switch tolerance
                 } else lTime = MEngine.getTime();
               }
             }
           }
           catch (Throwable e)
           {
             retVal = false;
             errMssg = "Error during switchpoint search: "+e.toString();
             CEngine.ErrorPcs(NumMethod.nmFormulaError);
           }
           // A delay point is saved whether the search succeeded or failed.
           CEngine.saveDelayPoint();
           return retVal;
   }

   /**
    * Entry of the built-in table: signature string, display title and method id.
    */
   private static final class MethodDescr
   {
     String signature;
     String title;
     int id;
     public MethodDescr(String sig, String ttl, int _id)
     {
       signature = sig;
       title = ttl;
       id = _id;
     }
   }

   /**
    * Native method entry; it also carries the parsed spec that NativeNumMethod needs.
    */
   private static final class ExMethodDescr
   {
     String signature;
     String title;
     int id;
     MethodSpecBase spec;
     public ExMethodDescr(String sig, String ttl, int _id, MethodSpecBase _spec)
     {
       signature = sig;
       title = ttl;
       id = _id;
       spec = _spec;
     }
   }

  /**
   * The order here is the order getMethods returns; intMethod and methodTitle match signatures
   * exactly.
   */
  private static MethodDescr[] methods =
  {
    new MethodDescr("ODE.Auto","Automatic",mAutoODE),
    new MethodDescr("ODE.Euler","Euler",mEulerODE),
    new MethodDescr("ODE.RK4","RK4",mRK4),
    new MethodDescr("ODE.RK45","RK45",mRK45),
    new MethodDescr("ODE.RK853","RK853",mRK853),
    new MethodDescr("ODE.RADAU5","RADAU5",mRADAU5),
    new MethodDescr("ODE.Debug","LSODA Debug",mDebugODE),
    new MethodDescr("NAE.Auto","Automatic",mAutoNAE),
    new MethodDescr("NAE.NewtonC","Classical Newton",mNewton),
    new MethodDescr("NAE.NewtonF","Fast Newton",mNewtonF),
    new MethodDescr("NAE.NewtonM","Modified Newton",mNewtonM),
    new MethodDescr("NAE.Powell","Hybrid Powell",mPowell),
    new MethodDescr("DAE.Auto","Automatic",mAutoDAE),
    new MethodDescr("DAE.Euler+Newton","Euler + Newton",mEulerDAE),
    new MethodDescr("DAE.RK45+Newton","RK45 + Newton",mRK45_N),
    new MethodDescr("DAE.RK853+Newton","RK853 + Newton",mRK853_N),
    new MethodDescr("DAE.RADAU5","RADAU5",mRADAU5dae),
    new MethodDescr("DAE.LSODI","LSODI",mLSODI),
  };

  /** External (native) methods */
  private static java.util.Vector exMethods = new java.util.Vector();

  /**
   * Only PF_JAVA returns a list, and it holds built-in signatures only; any other kind gets null.
   */
  public static String[] getMethods(int kind)
  {
    switch (kind)
    {
      case ContinuousEngine.PF_JAVA:
        String[] result = new String[methods.length];
        for (int i = 0; i < result.length; i++) result[i] = methods[i].signature;
        return result;
    }
    return null;
  }

  /**
   * Searches built-ins first, then natives in registration order; a null signature throws
   * NullPointerException.
   */
  public static int intMethod(String signature)
  {
    for (int i = 0; i < methods.length; i++)
      if (signature.equals(methods[i].signature)) return methods[i].id;
    for (java.util.Enumeration it =  exMethods.elements(); it.hasMoreElements();)
    {
      ExMethodDescr n = (ExMethodDescr)it.nextElement();
      if (signature.equals(n.signature)) return n.id;
    }
    return mNull;
  }

  /**
   * Parses the spec and gives the new method an id one above the largest registered id, at least
   * mNativeBase: none registered gives 1000, and ids 1000 and 1003 give 1004. Duplicate signatures
   * are accepted, but lookups find the earliest. A parse failure prints the stack trace and
   * returns false.
   */
  public static boolean addExMethod(String signature, String methodSpec)
  {
    try
    {
      MethodSpecBase spec = MethodSpecBuilder.buildFromString(methodSpec);
      int id = mNativeBase;
      for (java.util.Enumeration it =  exMethods.elements(); it.hasMoreElements();)
      {
        ExMethodDescr n = (ExMethodDescr)it.nextElement();
        if (id < n.id+1) id = n.id+1;
      }
      ExMethodDescr descr = new ExMethodDescr(signature,spec.getName(),id,spec);
      exMethods.add(descr);
      return true;
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Native titles get the suffix " (native method)"; null means the signature is unknown.
   */
  public static String methodTitle(String signature)
  {
    for (int i = 0; i < methods.length; i++)
      if (signature.equals(methods[i].signature)) return methods[i].title;
    for (java.util.Enumeration it =  exMethods.elements(); it.hasMoreElements();)
    {
      ExMethodDescr n = (ExMethodDescr)it.nextElement();
      if (signature.equals(n.signature)) return n.title+" (native method)";
    }
    return null;
  }

  /**
   * Same lookup by id, with the same suffix for native methods.
   */
  public static String methodTitle(int method)
  {
    for (int i = 0; i < methods.length; i++)
      if (method == methods[i].id) return methods[i].title;
    for (java.util.Enumeration it =  exMethods.elements(); it.hasMoreElements();)
    {
      ExMethodDescr n = (ExMethodDescr)it.nextElement();
      if (method == n.id) return n.title+" (native method)";
    }
    return null;
  }


}
