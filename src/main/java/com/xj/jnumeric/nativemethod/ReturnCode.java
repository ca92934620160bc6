/*
 * Pairs an integer that a native solver uses (intValue) with the NumMethod status it corresponds
 * to and an optional message. NativeNumMethodImpl matches these entries in both directions.
 */
package com.xj.jnumeric.nativemethod;

import com.xj.jnumeric.NumMethod;

public class ReturnCode
{
 /**
  * Compared with native solve results in SOLVE, and returned to the native side by FEX and SOLOUT.
  */
 public int intValue;  
 public int status;  
 public String description;

 public ReturnCode(int intValue, int status, String description)
 {
  this.intValue = intValue;
  this.status = status;
  this.description = description;
 }
 
 
 /**
  * An empty description means SOLVE keeps its generic 'Unknown error' text for this code.
  */
 public ReturnCode(int intValue, int status)
 {
  this.intValue = intValue;
  this.status = status;
  this.description = "";
 }
 
 /**
  * Looks up a status name ignoring case, e.g. 'smallstep' gives nmSmallStep. Unlike Param's
  * lookup, an unknown name throws instead of returning a default.
  */
 public static int getStatusForString(String s)
 {  
  if(s.equalsIgnoreCase("PredicatesError") )
   return NumMethod.nmPredicatesError;
  if(s.equalsIgnoreCase("PredicatesError") )  
   return NumMethod.nmPredicatesError;
  if(s.equalsIgnoreCase("FormulaError") )         
   return NumMethod.nmFormulaError;
  if(s.equalsIgnoreCase("EquationError") )                 
   return NumMethod.nmEquationError;
  
  if(s.equalsIgnoreCase("PredicatesTrue") )                  
   return NumMethod.nmPredicatesTrue;
  
  if(s.equalsIgnoreCase("Success") )                  
   return NumMethod.nmSuccess; 
  if(s.equalsIgnoreCase("InputError") )                            
   return NumMethod.nmInputError; 
  if(s.equalsIgnoreCase("NMAXExceeded") )                            
   return NumMethod.nmNMAXExceeded; 
  if(s.equalsIgnoreCase("SmallStep") )                            
   return NumMethod.nmSmallStep; 
  if(s.equalsIgnoreCase("StiffProblem") )                            
   return NumMethod.nmStiffProblem; 
  if(s.equalsIgnoreCase("SingularMatrix") )                            
   return NumMethod.nmSingularMatrix; 
  if(s.equalsIgnoreCase("SlowConvergence") )                            
   return NumMethod.nmSlowConvergence; 
  if(s.equalsIgnoreCase("HighTolerance") )                            
   return NumMethod.nmHighTolerance; 
  if(s.equalsIgnoreCase("UnnamedError") )                            
    return NumMethod.nmUnnamedError; 
  throw new RuntimeException("Unknown return code (" + s + ")");
 }
}
