/*
 * Connects a Java NativeNumMethod to a native solver library through NativeNumMethodLib. The
 * constructor loads the wrapper, registers this object for callbacks and reinitializes the library
 * under a static lock, so one instance at a time owns it. SOLVE runs the native solve and, for
 * common wrappers, maps its integer result to a NumMethod status. FEX and SOLOUT forward to the
 * Java method and map its status back to native integers. ErrorToString renders a status, using
 * the message SOLVE left in ExpStr.
 */
package com.xj.jnumeric.nativemethod;

import com.xj.jnumeric.NumMethod;

class NativeNumMethodImpl extends NativeNumMethodLib
{
 protected NativeNumMethod nmMethod;
 protected int NY;        
 protected int NX;        
 protected String ExpStr="";
 
 protected MethodSpecBase methodSpec;
 
 public MethodSpecBase getMethodSpec() {      
  return methodSpec;
 }
 
 protected static final int libOK = 0;          
 protected static final int libFail = 1;        
 
 protected static final int STATE_NONE = 0;        
 protected static final int STATE_INITIALIZED = 1; 
 protected static final int STATE_CLOSED = 2;      
 
 /**
  * Static lock shared by all instances, so a constructor's close-and-initialize and finalize's
  * close never interleave.
  */
 protected static Object stateSync = new Object();     
 
 /**
  * Instance that last initialized the native library, or null; only that instance closes it in
  * finalize.
  */
 protected static Object libOwner = null;
 
 public NativeNumMethodImpl(NativeNumMethod nmMethod, 
         int NY, int NX, MethodSpecBase methodSpec)
 {
  // The wrapper must be loaded before its first native method is called.
   com.xj.anylogic.Engine.loadNNMWrapper();
  super.setupCallbackObject(this);
  this.nmMethod = nmMethod;
  this.NY = NY;
  this.NX = NX;
  this.methodSpec = methodSpec;
  
  
  
  System.out.println("NativeNumMethodImpl.NativeNumMethodImpl() called");
  // Closing the previous owner first means creating a second instance ends the first one's native
  // session. Ownership passes to this object only if initialization returns libOK.
  synchronized (stateSync)
  {
   if (libOwner != null)
   {
    closeNativeLib();
    libOwner = null;
   }
   int libInited = initializeNativeLib(NY, NX, methodSpec);
   if (libInited != libOK)
    throw new RuntimeException("Initialization of native library failed");
   libOwner = this;
  }
 }
 
 protected  void finalize() throws Throwable
 {
  System.out.println("NativeNumMethodImpl.finalize(): called");
  super.finalize();
  synchronized (stateSync)
  {
   // The owner check keeps a collected older instance from closing a library that a newer instance
   // has since reinitialized.
   if (libOwner == this)
   {
    System.out.println("NativeNumMethodImpl.finalize(): closing");
    closeNativeLib();
    libOwner = null;
   }
  }
 }
      
 public String getNativeNumLibsPath()
 {
  return com.xj.anylogic.Engine.getNativeNumLibsPath();
 }
     
 public int SOLVE(double X, double Time, double[] Y, 
         double[] Aux, int ISTART, int IOUT, double RTOL, double ATOL)
 {
  int IER = NumMethod.nmUnnamedError; 
    ExpStr = "Unknown error";
    try
    {
        // the native solver is always started with ISTART = 0
        IER = nativeSolve(X, Time, Y, Aux, 0, IOUT, RTOL, ATOL);
        if(this.getMethodSpec().getWrapperType() == MethodSpecBase.WRAPPER_TYPE_COMMON)
        {
            ReturnCode rc[] = ((MethodSpecCommon)getMethodSpec()).getReturnCodes();
            // With an empty table the raw native code passes through unchanged. Otherwise the
            // first entry whose intValue equals it gives the status; for example, native 3 listed
            // as nmSmallStep becomes nmSmallStep.
            if(rc.length != 0)
            {          
                int i=0, status=NumMethod.nmUnnamedError;
                // The native code is appended before matching, so an unmatched code stays
                // nmUnnamedError with a message like 'Unknown error (native numerical method
                // returned 7)'. A matching nmUnnamedError entry with a non-empty description
                // replaces that text.
                ExpStr += " (native numerical method returned "+IER+")";
                for(i=0; i<rc.length; i++)
                    if(IER == rc[i].intValue)
                    {
                        status=rc[i].status;               
                        if(rc[i].status == NumMethod.nmUnnamedError && rc[i].description.length()>0) 
                            ExpStr = rc[i].description;
                        break;
                    }
                IER = status;
            }
        }
        
        // On code 0 the Java method's Time is set to the requested Time. With IOUT equal to 1 the
        // final point is then reported through SOLOUT, whose status becomes the result.
        if(IER == 0) 
        {
            nmMethod.Time = Time;
            IER = (IOUT == 1)?nmMethod.SOLOUT(nmMethod.Time, Y, Aux):0;
        }
    }
    catch(Exception e)
    {      
        // Any exception from the native call, the mapping or SOLOUT ends as nmUnnamedError with
        // the exception text as the message.
        ExpStr = "EXCEPTION:  "+e.toString();
        IER = NumMethod.nmUnnamedError;
    }
    return IER;
 } 
   
 public int FEX(double Time, double[] Y, double[] Aux, 
         double[] FY, double[] FAux)
 {
  int IER = nmMethod.FEX(Time, Y, Aux, FY, FAux);    
        
  // This is the reverse of SOLVE's mapping: the Java status is matched against each callback
  // code's status and the first match's intValue is returned. An unmatched status comes back
  // unchanged.
  if(this.getMethodSpec().getWrapperType() == MethodSpecBase.WRAPPER_TYPE_COMMON)
  {
   ReturnCode rc[] = ((MethodSpecCommon)getMethodSpec()).getCallbackCodes(); 
   for(int i=0; i<rc.length; i++)
    if(IER == rc[i].status)
           return rc[i].intValue;
         
   return IER;
  }
  
  return IER;        
 }
 
 public int SOLOUT(double Time, double[] Y, double[] Aux)
 {                
  try {
         // The last reported point is where the solver stands if it stops early.
         nmMethod.Time = Time;
         int IER = nmMethod.SOLOUT(Time, Y, Aux);
  if(this.getMethodSpec().getWrapperType() == MethodSpecBase.WRAPPER_TYPE_COMMON)
  {
   ReturnCode rc[] = ((MethodSpecCommon)getMethodSpec()).getSoloutCodes(); 
   for(int i=0; i<rc.length; i++)
    if(IER == rc[i].status)
           return rc[i].intValue;
         
   return IER;
  }
  
  return IER;      
        } catch (RuntimeException e) {
         // Prints and then rethrows, so a failure in the Java SOLOUT still reaches whoever invoked
         // this callback.
         e.printStackTrace();
         throw e;
        }      
 }
 
 /**
  * Statuses not listed fall through to a generic 'IER = n' text; nmUnnamedError returns whatever
  * message the last SOLVE stored.
  */
 public String ErrorToString(int IER)
 { 
     switch(IER)
     { 
         case NumMethod.nmEquationError: return "Error in equations";                               
         case NumMethod.nmFormulaError: return "Error in formulas";                               
         case NumMethod.nmPredicatesError: return "Error in predicates";                               
         case NumMethod.nmInputError: return "Input is not consistent";
         case NumMethod.nmNMAXExceeded: return "The number of calculated right-hand side function greater then NMAX";
         case NumMethod.nmSmallStep: return "Step size becomes too small";
         case NumMethod.nmStiffProblem: return "Problem is probably stiff";
         case NumMethod.nmSingularMatrix: return "Matrix of solved linear system is numerically singular";
         case NumMethod.nmSlowConvergence: return "The convergence is too slow";
         case NumMethod.nmHighTolerance: return "Requested tolerance is raised too high";
         case NumMethod.nmUnnamedError: return ExpStr;
         case NumMethod.nmSuccess: return "COMPUTATION SUCCESSFUL";
         case NumMethod.nmPredicatesTrue: return "COMPUTATION SUCCESSFUL, INTERRUPTED by SOLOUT";
     }
     return "IER = "+IER+":  Something wrong";
 } 
}
