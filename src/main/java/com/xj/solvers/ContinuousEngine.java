/*
 * Defines how a simulation drives continuous behaviour: equation lists are set, added or removed;
 * a numerical method, platform and named tolerances are chosen; and the system is integrated with
 * run or probed ahead with nextEvent.
 */
package com.xj.solvers;

import java.util.List;

public interface ContinuousEngine
{
 //--------------------------------------------------
 // platforms constants
 public static final int PF_FORTRAN = 0;
 /**
  * Platform codes for setPlatform; CContinuousEngine accepts only PF_JAVA.
  */
 public static final int PF_JAVA    = 1;
 public static final int PF_MATLAB  = 2;
 //--------------------------------------------------
 // ret codes for run functions
 public static final int rcOK = 0;
 /**
  * Result codes of run; CContinuousEngine returns rcSwitchPoint when the solver stops without an
  * error code, and passes the solver's own error code through on other failures.
  */
 public static final int rcInvalidEquations = 1;
 public static final int rcSwitchPoint = 2;
 public static final int rcInvalidSolver = 3;
 //--------------------------------------------------
 int run();
 /**
  * Integrates up to Till and returns one of the rc codes or a solver error code.
  */
 int run(double Till);
 //--------------------------------------------------

 double nextEvent( double Till,
                   double[] newDP,
                   double[] newAP);
 //--------------------------------------------------
 void setPhaseVector( double tw,
                      double dp[],
                      double ap[]);
 //--------------------------------------------------
 int setEquations( List ETL_Diff_main,
                       List ETL_Alg_main,
                       List  FL_main
                     );
 //--------------------------------------------------
 int addEquations( List ETL_Diff,
                       List ETL_Alg,
                       List  FL_main
                     );
 //--------------------------------------------------
 int delEquations( List ETL_Diff,
                       List ETL_Alg,
                       List  FL_main
                     );
 //--------------------------------------------------
 String[] getMethods();
 //--------------------------------------------------
 String getMethodTitle(String Name);
 //--------------------------------------------------
 boolean setMethod(String Name);
 //--------------------------------------------------
 boolean addExMethod(String Name,String PathToClass);
 //--------------------------------------------------
 boolean setPlatform(int PlatformIndex);
 //--------------------------------------------------
 int setSysVar(String Name,double Val);

 //--------------------------------------------------
 double getSysVar(String Name);
}
