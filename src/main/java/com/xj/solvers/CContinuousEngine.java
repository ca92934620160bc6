/*
 * Manages a model's continuous behaviour: it keeps differential and algebraic equations and two
 * kinds of formulas, checks and orders them, and builds a ScalarEquationsSolver from their scalar
 * counts, passing itself in as the callback. addEquations splits incoming formulas into unsorted
 * ones (no target variable), sortable ones, links and algebraic equations, and breaks local loops
 * with CFormulaAnalyser. Each run validates that no variable is defined twice, sorts pending
 * formulas, then creates or reuses the solver. The phase-vector and right-hand-part methods pack
 * every equation's variable elements into flat arrays in list order. Any change to the equations
 * or the method discards the solver, so the next run rebuilds it.
 */
package com.xj.solvers;

import com.xj.jnumeric.NumMethod;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Serves both as the engine that callers drive and as the callback object handed to the solver.
 */
public class CContinuousEngine implements ContinuousEngine,ContinuousEngineCallBack
{
//
 public  static boolean validateEquations=true ;
 /**
  * Both flags are static, so they affect every engine instance at once; calculateLinks false makes
  * formulasExecute skip Link formulas, and validateEquations false skips the duplicate-variable
  * check in both run methods.
  */
 public  static boolean calculateLinks=true;
//
 private EngineCallback MEngine = null;
 /**
  * setPlatform accepts only PF_JAVA, so this field never holds any other value.
  */
 private int Platform = PF_JAVA;
 /**
  * Built on the first run after a change and set to null by addEquations, delEquations, a
  * successful setMethod and nextEvent, so a later run rebuilds it with fresh equation counts.
  */
 private ScalarEquationsSolver EqSolver = null;
 //continuous behavior description
 private List  DQL = new ArrayList();
 /**
  * Algebraic equations, including formulas turned into equations because they read their own
  * variable, lie on a local loop, or are links chosen to break a global loop.
  */
 private List  AQL = new ArrayList();
 /**
  * Formulas with a target variable, with non-link ones before links, until run sorts the whole
  * list into evaluation order.
  */
 private List  SFL = new ArrayList();
 /**
  * Formulas whose getVar() is null; they run in insertion order before the sorted list and take no
  * part in validation or sorting.
  */
 private List  UFL = new ArrayList();
 /**
  * Set whenever addEquations receives a formula with a target variable, and cleared only when
  * formulasSorting succeeds, so each run retries sorting until it works.
  */
 private boolean HasUnsortedFormulas = false;
 /**
  * Caches a successful duplicate-variable check; every equation change resets it.
  */
 private boolean isValidated = false;
 //Number of differential equation
 private int DEN = 0;
 //Number of algebraic equation
 private int AEN = 0;
 //Solvers data
 private double ATOL = 1e-6;
 private double RTOL = 1e-6;
 private double TTOL = 1e-3;
 /**
  * HTOL is also returned by getFixedStep; all four values can be set by name through setSysVar.
  */
 private double HTOL = 1e-2;
 //Current methods for appropriate type
 private int NumODEMethod = ScalarEquationsSolver.mAutoODE;
 /**
  * Method codes as returned by ScalarEquationsSolver.intMethod; setMethod replaces the one that
  * matches the name's ODE, DAE or NAE prefix.
  */
 private int NumDAEMethod = ScalarEquationsSolver.mAutoDAE;
 private int NumNAEMethod = ScalarEquationsSolver.mAutoNAE;
 //Equations method for appropriate platform
 private String[] Methods = null;


  //--------------------------------------------------
  public CContinuousEngine()
  {}
  //--------------------------------------------------
  public CContinuousEngine(EngineCallback callback)
  {
   // Only this constructor sets the callback; the no-argument one leaves MEngine null and Methods
   // to be loaded later by getMethods.
   MEngine = callback;
   //Get methods for appropriate platform
   Methods = ScalarEquationsSolver.getMethods(Platform);
  }

  //--------------------------------------------------
  private int scalarEquationsCount(List EqList)
  {
   // Sums the element counts of each equation's variable, so an equation over a 3-element vector
   // counts as 3 scalar equations; an empty list gives 0.
   int count = 0;
   Equation Eq;
   for(int i=0; i<EqList.size(); i++)
   {
    Eq = (Equation)EqList.get(i);
    count += Eq.getVar().getElements();
   }
   return count;
  }
  //--------------------------------------------------
  public int getDEN()
  {
   // Recomputed on every call rather than cached, so the count follows the current list.
   DEN = scalarEquationsCount(DQL);
   return DEN;
  }
  //--------------------------------------------------
  public int getAEN()
  {
   AEN = scalarEquationsCount(AQL);
   return AEN;
  }
  //--------------------------------------------------
  private boolean DiscontinuousChange = true;
  public int run()
  {
   // A plain run marks the state as discontinuous, so the next run(time) on an existing solver
   // restarts with Beginning rather than Continuation.
   DiscontinuousChange = true;
   // Because of the &&, the check is skipped entirely when the static flag is off.
   if(validateEquations && !validateEquations() ) return rcInvalidEquations;
   if(HasUnsortedFormulas) {
    // Success clears the flag, so later runs do not sort again until new formulas arrive.
    HasUnsortedFormulas = !formulasSorting();
    if(HasUnsortedFormulas) {
    MEngine.showError("Invalid global continuous behavior",
    "Unsuccessful formulas sorting");
      return rcInvalidEquations;
    }
   }
   // A solver is built only when none exists, sized by the scalar counts of the current
   // differential and algebraic lists.
   if(EqSolver == null)
   try{
    EqSolver = new ScalarEquationsSolver(getDEN(),getAEN(),this,MEngine);
   }catch(Throwable e){
    // Any throwable from construction, errors included, is reported and turned into
    // rcInvalidSolver.
    MEngine.showError("Numeric method error", e.toString());
    MEngine.traceException(e);
    return rcInvalidSolver;
   }
   // A failed run returns the solver's own Error code rather than one of the rc constants.
   if(EqSolver.Run()) return rcOK;
   else return EqSolver.Error;
  }
  //--------------------------------------------------
  public int run(double time)
  {
   if(validateEquations && !validateEquations() ) return rcInvalidEquations;
   if(HasUnsortedFormulas) {
    HasUnsortedFormulas = !formulasSorting();
    if(HasUnsortedFormulas) {
    MEngine.showError("Invalid global continuous behavior",
    "Unsuccessful formulas sorting");
      return rcInvalidEquations;
    }
   }
   // A freshly built solver keeps its own start mode; an existing one is told to start afresh
   // after run() and to continue otherwise.
   if(EqSolver == null)
   try{
    EqSolver = new ScalarEquationsSolver(getDEN(),getAEN(),this,MEngine);
   }catch(Throwable e){
    MEngine.showError("Numerical method error", e.toString());
    MEngine.traceException(e);
    return rcInvalidSolver;
   }
   else EqSolver.ISTART = (DiscontinuousChange) ? NumMethod.Beginning : NumMethod.Continuation;
   // Cleared once the start mode is chosen, so consecutive run(time) calls continue from where the
   // previous one stopped.
   DiscontinuousChange = false;
   // A false result with Error 0 is not treated as a failure and is reported as rcSwitchPoint.
   if(EqSolver.Run(time)) return rcOK;
   else if(EqSolver.Error==0) return rcSwitchPoint;
   else return EqSolver.Error;
  }
  //--------------------------------------------------
  public double nextEvent( double till,
                           double[] newDP,double[] newAP)
  {
   // Looks ahead without committing: it saves the current time and state, integrates to till,
   // records the reached time and state, then restores the old ones. A till at or before the
   // current time returns the current time and leaves newDP and newAP untouched.
   double mt = MEngine.getTime();
   if(till <= mt) return mt;
   // Scratch arrays sized to the scalar counts hold the state to restore; newDP and newAP must be
   // at least this large.
   int n = scalarEquationsCount(DQL);
   double[] dp = new double[n];
   n = scalarEquationsCount(AQL);
   double[] ap = new double[n];
   getScalarPhaseVector(dp,ap);
   //
   run(till);
   // The time reached by run(till), read back from the callback before it is reset.
   double st = MEngine.getTime();
   getScalarPhaseVector(newDP,newAP);
   //
   MEngine.setTime(mt);
   putScalarPhaseVector(dp,ap);
   //Push back continual values
   try { formulasExecute();
   }catch(Throwable e) {
    // If recomputing the restored formulas throws, the start time is returned, as if no progress
    // was made.
    st = mt;
    System.out.println("Exception during formulas evaluation: "+e);
   }
   //
   EqSolver = null;
   // The solver was advanced during the look-ahead and is dropped above, so the next run builds a
   // new one from the restored state.
   return st;
  }
  //--------------------------------------------------
  public void setPhaseVector( double tw,
                              double[] dp, double[] ap)
  {
   // Sets the time and state, then recomputes formula outputs; a formula exception is reported.
   MEngine.setTime(tw);
   putScalarPhaseVector(dp,ap);
   try {
    formulasExecute();
   }
   catch(Throwable e){ MEngine.showError("Error in formula", e.toString()); }
  }
  //--------------------------------------------------
  public int setEquations(List EL_Diff_main,
                              List EL_Alg_main,
                              List FL_main
                            )
  {
   // Empties all four lists and the pending-sort flag, so afterwards the engine holds exactly the
   // given equations as addEquations classifies them.
   DQL.clear();
   AQL.clear();
   SFL.clear();
   UFL.clear();
   HasUnsortedFormulas = false;
   return addEquations(EL_Diff_main,EL_Alg_main,FL_main);
  }
  //--------------------------------------------------
  public int addEquations(List EL_Diff,
                              List EL_Alg,
                              List FL_main
                             )
  {
   // Non-link formulas and links are collected separately so that the links end up after the
   // others in SFL.
   List SFL1 = new ArrayList(FL_main != null ? FL_main.size() : 0);
   List LFL1 = new ArrayList(FL_main != null ? FL_main.size() : 0);
   //
   if(EL_Diff != null)  DQL.addAll(EL_Diff);
   // Equation lists are appended as given, and a null list is skipped.
   if(EL_Alg != null)  AQL.addAll(EL_Alg);
   if(FL_main != null)
   {
    int count = FL_main.size();
    for(int i=0; i<count; i++)
    {
     Formula FM1 = (Formula)FL_main.get(i);
     // A null target variable sends the formula to UFL instead.
     if(FM1.getVar()!=null)
     {
      HasUnsortedFormulas = true;
      // Links bypass both the self-reference test and the local loop analysis.
      if( (FM1 instanceof Link) )
           LFL1.add(FM1);
      else
      if( validFormula(FM1) )
             SFL1.add(FM1);
      else
      { FM1.asEquation(true);
        // A formula that reads its own variable, such as x = x + 1, cannot be evaluated directly,
        // so it is marked as an equation and solved algebraically.
        AQL.add(FM1);
        MEngine.writeMessage( "Warning: formula " + FM1.toString() +
                              " is an algebraic equation");
      }
     }
     else UFL.add(FM1);
    }
   }
   //
   checkLocalAlgLoops(SFL1);
   // checkLocalAlgLoops may have moved formulas from SFL1 to AQL; the rest go in first, then the
   // links.
   SFL.addAll(SFL1);
   SFL.addAll(LFL1);
   isValidated = false;
   // Invalidates the cached check and the solver, so the next run revalidates and rebuilds with
   // the new sizes.
   EqSolver = null;
   return 0;
  }// addEquations()

  //--------------------------------------------------
  public int delEquations(List EL_Diff,
                              List EL_Alg,
                              List FL_main
                              )
  {
   // Removes by equals. A formula with a target variable is taken from SFL, or from AQL if it is
   // not in SFL, because addEquations may have turned it into an algebraic equation.
   DQL.removeAll(EL_Diff);
   AQL.removeAll(EL_Alg);
   if(FL_main != null)
   {
    int count = FL_main.size();
    for(int i=0; i<count; i++)
    {
     Equation EQ = (Equation)FL_main.get(i);
     if(EQ.getVar() == null) UFL.remove(EQ);
     else
     {
      if( !SFL.remove(EQ) ) AQL.remove(EQ);
     }
    }
   }
   isValidated = false;
   EqSolver = null;
   return 0;
  }
  //--------------------------------------------------
  private boolean validFormula(Formula F)
  {
   // True when the formula has no arguments or none of them is its own target, compared by
   // identity; x = y + 1 passes and x = x + 1 fails.
   Variable[] args = F.getArgs();
   if(args == null) return true;
   Variable Y = F.getVar();
   for(int i=0; i<args.length; i++)
   {
    if(Y == args[i]) return false;
   }
   return true;
  }
  //--------------------------------------------------
  private boolean checkLocalAlgLoops ( List FL_local )
  {
   // Repeats until the local list has no cycle. Each pass finds one cycle, moves its formula with
   // the fewest arguments from FL_local to AQL, and checks again. Returns false only when no
   // formula could be picked.
   CFormulaAnalyser FA = new CFormulaAnalyser(FL_local);
   LinkedList C = new LinkedList();
   if( !FA.isValid(C) )
   {
    String St1 = FA.FormulaCycleToStr(C);
    MEngine.writeMessage("Warning: Found an algebraic loop: " + St1);
    Formula FM = FA.BreakLocalAlgebraicLoop(C);

    if(FM == null) return false;
    St1 = FM.toString();
    MEngine.writeMessage("  formula "+ St1 +" becomes an algebraic equation"); 
    FL_local.remove(FM);
    AQL.add(FM);
    C.clear();
    C = null;
    return checkLocalAlgLoops(FL_local);
   }
   return true;
  }
  //--------------------------------------------------
  public String[] getMethods()
  {
   // Loaded lazily for the current platform when the no-argument constructor was used.
   if(Methods == null)
   Methods = ScalarEquationsSolver.getMethods(Platform);
   return Methods;
  }
  //--------------------------------------------------
  public boolean addExMethod(String Name,String PathToClass)
  {
   return ScalarEquationsSolver.addExMethod(Name,PathToClass);
  }
  //--------------------------------------------------
  public String getMethodTitle(String Name)
  {
   return ScalarEquationsSolver.methodTitle(Name);
  }
  //--------------------------------------------------
  public boolean setMethod(String Name)
  {
   // A null name only reloads Methods.
   if(Name == null)
   {
    Methods =
    ScalarEquationsSolver.getMethods(Platform);
    return Methods != null;
   }
   boolean r = false;
   // The prefix picks which of the three method codes changes; a name with any other prefix
   // returns false and changes nothing.
   if(Name.startsWith("ODE"))      r = setCurrentMethodForODE(Name);
   else if(Name.startsWith("DAE")) r = setCurrentMethodForDAE(Name);
   else if(Name.startsWith("NAE")) r = setCurrentMethodForNAE(Name);
   // Dropping the solver makes the next run build one that uses the new method.
   if(r) EqSolver = null;
   return r;
  }
  //--------------------------------------------------
  public boolean setPlatform(int PlatformIndex)
  {
   // Only PF_JAVA is supported; other indices return false.
   boolean r = false;
   switch(PlatformIndex)
   {
    case PF_JAVA    : Platform = PlatformIndex;
                      r = true;
                      break;

   }
   // Reloads the method list for the newly selected platform.
   if(r) Methods = ScalarEquationsSolver.getMethods(Platform);
   return r;
  }
  //--------------------------------------------------
  public int setSysVar( String Name,
                        double Val )
  {
   // Names match ignoring case; an unknown name returns -1 and changes no value.
   if( Name.equalsIgnoreCase("ATOL") )
    ATOL = Val;
   else
   if( Name.equalsIgnoreCase("RTOL") )
    RTOL = Val;
   else
   if( Name.equalsIgnoreCase("TTOL") )
    TTOL = Val;
   else
   if( Name.equalsIgnoreCase("HTOL") )
    HTOL = Val;
   else
    return -1;
   return 0;
  }
  //--------------------------------------------------
  public double getSysVar(String Name)
  {
   if( Name.equalsIgnoreCase("ATOL") )
    return ATOL;
   if( Name.equalsIgnoreCase("RTOL") )
    return RTOL;
   if( Name.equalsIgnoreCase("TTOL") )
    return TTOL;
   if( Name.equalsIgnoreCase("HTOL") )
    return HTOL;
   // An unknown name yields 0.0, the same as a tolerance that was set to 0.
   return 0.0;
  }
  //--------------------------------------------------
  public void formulasExecute()
    throws Exception
  {
   int c, i;
  // Unsorted formula execution
  //------------------------------------
   c = UFL.size();
   // Formulas without a target run first in the order added, then the sorted formulas in
   // dependency order; the first exception from assign stops the pass and propagates to the
   // caller.
   for(i=0; i<c; i++)
    ( (Formula)UFL.get(i)).assign();
  //
  // sorted formula execution
  //------------------------------------
   c = SFL.size();
   for(i=0; i<c; i++)
   {
    Formula F = (Formula)SFL.get(i);
    // Links are skipped only when the static calculateLinks flag is off.
    if( calculateLinks ||
        !(F instanceof Link) ) F.assign();
   }
  }
  //--------------------------------------------------
  public void getScalarPhaseVector( double[] diffP,
                                    double[] algeP)
  {
   // Packs the elements of each differential variable into diffP and of each algebraic one into
   // algeP, each from index 0 in list order. copyToArray returns how many elements it wrote, which
   // advances the offset, so for DQL variables of 2 and 3 elements the first fills diffP[0..1] and
   // the second diffP[2..4].
   int k =0;
   int i, s, c;
   c = DQL.size();
   for(i=0; i<c; i++)
   {
    s = ((Equation)DQL.get(i)).getVar().
    copyToArray(diffP,k);
    k += s;
   }
   k = 0;
   c = AQL.size();
   for(i=0; i<c; i++)
   {
    s = ((Equation)AQL.get(i)).getVar().
    copyToArray(algeP,k);
    k += s;
   }
  }
  //--------------------------------------------------
  public void putScalarPhaseVector( double diffP[],
                                    double algeP[] )
  {
   // Inverse of getScalarPhaseVector, using the same offsets, so the lists must not change between
   // the two calls.
   int k = 0;
   int i, s, c;
   c = DQL.size();
   for(i=0; i<c; i++)
   {
    s = ((Equation)DQL.get(i)).getVar().
    copyFromArray(diffP,k);
    k += s;
   }
   k=0;
   c=AQL.size();
   for(i=0; i<c; i++)
   {
    s = ((Equation)AQL.get(i)).getVar().
    copyFromArray(algeP,k);
    k+=s;
   }
  }
  //--------------------------------------------------
  public void getScalarRP(double diffP[] , double algeP[])
    throws Exception
  {
   // Evaluates each equation's right-hand part into the arrays with the same offsets as the phase
   // vector; a null array skips that whole group.
   int k, i, s, c;
   if(diffP!= null)
   {
    k = 0;
    c = DQL.size();
    for(i=0; i<c; i++)
    {
     s = ((Equation)DQL.get(i)).calculateToArray(diffP,k);
     k += s;
    }
   }
   if(algeP!= null)
   {
    k = 0;
    c = AQL.size();
    for(i=0; i<c; i++)
    {
     s = ((Equation)AQL.get(i)).calculateToArray(algeP,k);
     k += s;
    }
   }
  }
  //--------------------------------------------------
  public int getCurrentMethodForNAE()
  {
   return NumNAEMethod;
  }
  //--------------------------------------------------
  public int getCurrentMethodForODE()
  {
   return NumODEMethod;
  }
  //--------------------------------------------------
  public int getCurrentMethodForDAE()
  {
   return NumDAEMethod;
  }
  //--------------------------------------------------
  public double getFixedStep()
  {
   // The fixed step is the HTOL value.
   return HTOL;
  }
  //--------------------------------------------------
  public double getATolerance()
  {
   return ATOL;
  }
  //--------------------------------------------------
  public double getRTolerance()
  {
   return RTOL;
  }
  //--------------------------------------------------
  public double getTTolerance()
  {
   return TTOL;
  }
  //--------------------------------------------------
  public void ErrorPcs(int E)
  {
   // Equation, formula and predicate errors get a fixed title, and any other code is titled with
   // the current method's name and the numeric code. Both paths read the solver's last error, so
   // EqSolver must exist when this is called.
   switch(E) {
   case NumMethod.nmEquationError :
   case NumMethod.nmFormulaError :
   case NumMethod.nmPredicatesError :
     String St1 ="";
     switch(E) {
     case NumMethod.nmEquationError : St1="Error in equation";break;
     case NumMethod.nmFormulaError : St1 = "Error in formula";break;
     case NumMethod.nmPredicatesError : St1 = "Error in predicate";break;
     }
     String St2 = EqSolver.getLastError();
     MEngine.showError(St1,St2);
     //
     MEngine.writeMessage(St2);
   break;
   default : St1 = ScalarEquationsSolver.methodTitle(EqSolver.Method) +
       " error: " + Integer.toString(E);
             St2 = EqSolver.getLastError();
       MEngine.showError(St1,St2);
   //
     MEngine.writeMessage(St1+" - "+St2);
  }
 }
 //--------------------------------------------------
 private boolean validateEquations()
 {
  // Fails when the same variable is the target of more than one equation across DQL, AQL and SFL,
  // compared with equals through List.contains; UFL is not checked. Success is cached until the
  // lists change.
  if(isValidated) return true;
  int i, k;
  Equation EQ;
  Variable Y;

  int c1 = DQL.size();
  int c2 = AQL.size();
  int c3 = SFL.size();
  int c4 = c1 + c2 + c3;
  // Having no equations at all counts as valid, but that result is not cached.
  if(c4 == 0) return true;
  ArrayList YS1 = new ArrayList(c4);
  for(i=0; i < c1; i++)
  {
   EQ = (Equation)DQL.get(i);
   Y = EQ.getVar();
   if( YS1.contains(Y) ) return false;
   YS1.add(Y);
  }
  for(i=0; i < c2; i++)
  {
   EQ = (Equation)AQL.get(i);
   Y = EQ.getVar();
   if( YS1.contains(Y) ) return false;
   YS1.add(Y);
  }
  for(i=0; i < c3; i++)
  {
   EQ = (Equation)SFL.get(i);
   Y = EQ.getVar();
   if( YS1.contains(Y) ) return false;
   YS1.add(Y);
  }
  //
  isValidated = true;
  return true;
 }
 //--------------------------------------------------
 private boolean formulasSorting()
 {
  // Sorts SFL in place into dependency order. A cycle is broken by turning one link in it into an
  // algebraic equation and sorting again with a fresh analyser; sorting fails if the cycle has no
  // link or if evaluating the link throws.
  CFormulaAnalyser FA = new CFormulaAnalyser(SFL);
  LinkedList C = new LinkedList();
  boolean r = true;
  if( !FA.isValid(C) )
  {
   String St1 = FA.FormulaCycleToStr(C);
   MEngine.writeMessage("Warning: Found an algebraic loop: " + St1);
   Variable W = FA.BreakAlgebraicLoop(C,SFL,AQL);
   if(W == null) { r = false; }
   else {
    St1 = W.toString();
    MEngine.writeMessage("  input " + St1+" becomes an algebraic variable");
    C.clear();
    C = null;
    r = formulasSorting();
   }
  }
  else FA.SortOver(SFL);
  return r;
 }

 //--------------------------------------------------
 private boolean setCurrentMethodForNAE(String Name)
 {
  // intMethod returns -1 for an unknown name, and then the current code stays unchanged.
  int r = ScalarEquationsSolver.intMethod(Name);
  if(r == -1) return false;
  NumNAEMethod = r;
  return true;
 }
 //--------------------------------------------------
 private boolean setCurrentMethodForODE(String Name)
 {
  int r = ScalarEquationsSolver.intMethod(Name);
  if(r == -1) return false;
  NumODEMethod = r;
  return true;
 }
 //--------------------------------------------------
 private boolean setCurrentMethodForDAE(String Name)
 {
  int r = ScalarEquationsSolver.intMethod(Name);
  if(r == -1) return false;
  NumDAEMethod = r;
  return true;
 }

  /**
   * Asks the variable of each differential, algebraic and sorted-formula equation to record a
   * delay point; UFL formulas have no variable and are skipped.
   */
  public void saveDelayPoint()
  {
    for (int i = 0; i < DQL.size(); i++) {
      ((Equation)DQL.get(i)).getVar().saveDelayPoint();
    }
    for (int i = 0; i < AQL.size(); i++) {
      ((Equation)AQL.get(i)).getVar().saveDelayPoint();
    }
    for (int i = 0; i < SFL.size(); i++) {
      ((Equation)SFL.get(i)).getVar().saveDelayPoint();
    }
  }

  public void saveDelayGap()
  {
  }

}
