/*
 * Describes one argument of a native solver call. A mapped subtype names a solver quantity such as
 * Y or RTOL, while a dummy subtype carries a number kept in nValue or dValue. Each constructor
 * accepts only the subtypes that fit its signature and throws for any other.
 * getMappedSubtypeForString turns a name from a specification into a mapped subtype.
 */
package com.xj.jnumeric.nativemethod;

public class Param
{
 public static final int TYPE_MAPPED = 1;   
 public static final int TYPE_DUMMY = 2;    
 
 public static final int PASS_UNKNOWN = 0;  
 public static final int PASS_REF = 1;      
 public static final int PASS_VAL = 2;      
 
 public static final int SUBTYPE_UNKNOWN = 0; 
 
 public static final int MAPPED_NX = 1;       
 public static final int MAPPED_NY = 2;       
 public static final int MAPPED_T = 3;        
 public static final int MAPPED_TOUT = 4;     
 public static final int MAPPED_X = 5;        
 public static final int MAPPED_Y = 6;        
 public static final int MAPPED_ISTART = 7;   
 public static final int MAPPED_IOUT = 8;     
 public static final int MAPPED_RTOL = 9;     
 public static final int MAPPED_ATOL = 10;        
 public static final int MAPPED_IER = 11;         
 public static final int MAPPED_FEXProc = 12;     
 public static final int MAPPED_SOLOUTProc = 13;  
 public static final int MAPPED_XOUT = 14;            
 public static final int MAPPED_YOUT = 15;        
 
 public static final int MAPPED_MIN_VALUE = MAPPED_NX;
 public static final int MAPPED_MAX_VALUE = MAPPED_YOUT;
 public static final int DUMMY_INT = 101;               
 public static final int DUMMY_DOUBLE = 102;            
 public static final int DUMMY_ARRAY = 103;             
 public static final int DUMMY_MIN_VALUE = DUMMY_INT;
 public static final int DUMMY_MAX_VALUE = DUMMY_ARRAY;

 /**
  * Set by the constructors to either a value in MAPPED_NX..MAPPED_YOUT or one of DUMMY_INT,
  * DUMMY_DOUBLE and DUMMY_ARRAY.
  */
 public int subtype;  
 /**
  * Stored without checking, so any int passed is kept.
  */
 public int passing;  
 
 int nValue;  

 double dValue;  
 
 /**
  * Takes mapped subtypes only, e.g. Param(MAPPED_Y, PASS_REF); a dummy subtype such as 101 throws.
  */
 public Param(int subtype, int passing)
 {
  if (subtype >= Param.MAPPED_MIN_VALUE && subtype <= Param.MAPPED_MAX_VALUE)
  {
   this.subtype = subtype;
   nValue = 0;
  }
  else
   throw new RuntimeException("Wrong parameter specification");
  this.passing = passing;        
 }
 
 /**
  * Takes dummy subtypes only: DUMMY_INT and DUMMY_ARRAY keep num in nValue, DUMMY_DOUBLE widens it
  * into dValue, and any mapped or unknown subtype throws.
  */
 public Param(int subtype, int num, int passing)
 {
  switch (subtype)
  {
          case Param.DUMMY_INT:
          case Param.DUMMY_ARRAY: 
          nValue = num; break;
          case Param.DUMMY_DOUBLE:  
          dValue = num; break;
          default: throw new RuntimeException("Wrong parameter specification");           
  }
  this.subtype = subtype;
  this.passing = passing;        
 }
 
 /**
  * Accepts only DUMMY_DOUBLE; a double passed with DUMMY_INT or DUMMY_ARRAY throws rather than
  * being truncated.
  */
 public Param(int subtype, double num, int passing)
 {
  switch (subtype)
  {  
          case Param.DUMMY_DOUBLE: dValue = num; break;
          default: throw new RuntimeException("Wrong parameter specification");           
  }
  this.subtype = subtype;
  this.passing = passing;        
 }
 
 /**
  * Anything outside 1 to 15 counts as dummy, which covers every non-mapped subtype the
  * constructors accept.
  */
 public int getType()
 {
  if(this.subtype >= Param.MAPPED_MIN_VALUE && this.subtype <= Param.MAPPED_MAX_VALUE)
                return TYPE_MAPPED;  
  return TYPE_DUMMY;  
 }
 
 /**
  * The lookup ignores case, so 'rtol' gives MAPPED_RTOL. An unrecognized name returns
  * SUBTYPE_UNKNOWN (0), which the mapped constructor rejects. A null string throws
  * NullPointerException.
  */
 public static int getMappedSubtypeForString(String s)
 {  
  if(s.equalsIgnoreCase("NX") )
   return Param.MAPPED_NX;  
  if(s.equalsIgnoreCase("NY") )
   return Param.MAPPED_NY;  
  if(s.equalsIgnoreCase("T") )
   return Param.MAPPED_T;  
  if(s.equalsIgnoreCase("TOUT") )
   return Param.MAPPED_TOUT;  
  if(s.equalsIgnoreCase("X") )
   return Param.MAPPED_X;  
  if(s.equalsIgnoreCase("Y") )
   return Param.MAPPED_Y;  
  if(s.equalsIgnoreCase("ISTART") )
   return Param.MAPPED_ISTART;  
  if(s.equalsIgnoreCase("IOUT") )
   return Param.MAPPED_IOUT;   
  if(s.equalsIgnoreCase("RTOL") )
   return Param.MAPPED_RTOL;   
  if(s.equalsIgnoreCase("ATOL") )
   return Param.MAPPED_ATOL;        
  if(s.equalsIgnoreCase("IER") )
   return Param.MAPPED_IER;        
  if(s.equalsIgnoreCase("FEXPROC") )
   return Param.MAPPED_FEXProc;            
  if(s.equalsIgnoreCase("SOLOUTPROC") )
   return Param.MAPPED_SOLOUTProc;              
  if(s.equalsIgnoreCase("XOUT") )
   return Param.MAPPED_XOUT;               
  if(s.equalsIgnoreCase("YOUT") )
   return Param.MAPPED_YOUT;           
  
  return Param.SUBTYPE_UNKNOWN;
 }
 
}
