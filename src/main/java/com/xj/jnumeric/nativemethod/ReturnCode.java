package com.xj.jnumeric.nativemethod;

/**
 * Pairs a native integer code with a status value; the status numbers match the cases in
 * NativeNumMethodImpl.ErrorToString.
 */
public class ReturnCode
{
 public int intValue;  
 public int status;  
 public String description;

 public ReturnCode(int intValue, int status, String description)
 {
  this.intValue = intValue;
  this.status = status;
  this.description = description;
 }
 
 
 public ReturnCode(int intValue, int status)
 {
  this.intValue = intValue;
  this.status = status;
  this.description = "";
 }
 
 /**
  * Unlike Param's lookup, an unknown name throws instead of returning a sentinel.
  */
 public static int getStatusForString(String s)
 {  
  if(s.equalsIgnoreCase("PredicatesError") )
   return 25;
  if(s.equalsIgnoreCase("PredicatesError") )  
   return 25;
  if(s.equalsIgnoreCase("FormulaError") )         
   return 23;
  if(s.equalsIgnoreCase("EquationError") )                 
   return 22;
  
  if(s.equalsIgnoreCase("PredicatesTrue") )                  
   return 1;
  
  if(s.equalsIgnoreCase("Success") )                  
   return 0; 
  if(s.equalsIgnoreCase("InputError") )                            
   return -1; 
  if(s.equalsIgnoreCase("NMAXExceeded") )                            
   return -2; 
  if(s.equalsIgnoreCase("SmallStep") )                            
   return -3; 
  if(s.equalsIgnoreCase("StiffProblem") )                            
   return -4; 
  if(s.equalsIgnoreCase("SingularMatrix") )                            
   return -5; 
  if(s.equalsIgnoreCase("SlowConvergence") )                            
   return -6; 
  if(s.equalsIgnoreCase("HighTolerance") )                            
   return -7; 
  if(s.equalsIgnoreCase("UnnamedError") )                            
    return -8; 
  throw new RuntimeException("Unknown return code (" + s + ")");
 }
}
