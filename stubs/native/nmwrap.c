/* Stands in for the native numerical-method wrapper library nmwrap (JNI side of NativeNumMethodLib). */
/*
 * Common type: loads the spec's methodlib (under NativeNumLibsPath; a bare name also as lib<name>.so)
 * and calls procName through libffi with the "param" list in order, by value or by reference.
 * FEXProc and SOLOUTProc are libffi closures laid out by the "fexparam" and "soloutparam" lists:
 * T, Y, X are inputs, YOUT/XOUT receive the derivatives/residuals (FEX), IER by reference receives
 * the callback's code, which is also returned as int. The procedure's code is IER when listed,
 * else its int return value. Calling conventions: STDCALL is treated like C.
 * Custom type: loads the spec's wrapperlib and calls, all optional but procName:
 *   int  initProcName(int NY, int NX, const char *methodlib, int n, const char **names, const char **values)
 *   int  procName(double *T, double TOUT, double *Y, double *X, int ISTART, int IOUT, double RTOL,
 *                 double ATOL, int (*FEX)(double T, double *Y, double *X, double *FY, double *FX),
 *                 int (*SOLOUT)(double T, double *Y, double *X))
 *   void closeProcName(void)
 */
#include <jni.h>
#include <dlfcn.h>
#include <ffi.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { NX_ = 1, NY_, T_, TOUT_, X_, Y_, ISTART_, IOUT_, RTOL_, ATOL_, IER_, FEXPROC_, SOLOUTPROC_,
       XOUT_, YOUT_, DUMMY_INT = 101, DUMMY_DOUBLE, DUMMY_ARRAY };
#define PASS_REF 1
#define NOPROC ((void *)0)

typedef struct { int subtype, passing, nValue; double dValue; double *array; } PARAM;
typedef struct { int n; PARAM *p; ffi_type **types; ffi_cif cif; ffi_closure *closure; void *code; } PROC;
typedef int (*FEXFN)(double, double *, double *, double *, double *);
typedef int (*SOLOUTFN)(double, double *, double *);

static jobject cbObj;
static JNIEnv *solveEnv;
static jdoubleArray jy, jx, jfy, jfx;
static int wrapperType, NY, NX;
static void *lib, *proc, *closeProc;
static PROC mainProc, fexProc, soloutProc;
static double *y, *x, *yout, *xout;

static int isArray(int s) { return s == X_ || s == Y_ || s == XOUT_ || s == YOUT_ || s == DUMMY_ARRAY; }
static int isInt(int s) { return s == NX_ || s == NY_ || s == ISTART_ || s == IOUT_ || s == IER_ || s == DUMMY_INT; }

static jobject callObj(JNIEnv *env, jobject o, const char *name, const char *sig)
{
  jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig);
  return (*env)->CallObjectMethod(env, o, m);
}

static char *callStr(JNIEnv *env, jobject o, const char *name)
{
  jstring s = (jstring)callObj(env, o, name, "()Ljava/lang/String;");
  if (s == NULL) return NULL;
  const char *c = (*env)->GetStringUTFChars(env, s, NULL);
  char *r = strdup(c);
  (*env)->ReleaseStringUTFChars(env, s, c);
  return r;
}

static int getInt(JNIEnv *env, jobject o, const char *field)
{
  return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), field, "I"));
}

static void *openLib(const char *path, const char *name)
{
  char full[4096];
  void *h;
  if (name == NULL) return NULL;
  const char *sep = (strchr(name, '/') || !path || !*path) ? "" : "/";
  snprintf(full, sizeof full, "%s%s%s", *sep ? path : "", sep, name);
  if ((h = dlopen(full, RTLD_NOW)) == NULL && !strchr(name, '.')) {
    snprintf(full, sizeof full, "%s%slib%s.so", *sep ? path : "", sep, name);
    h = dlopen(full, RTLD_NOW);
  }
  if (h == NULL) fprintf(stderr, "nmwrap: %s\n", dlerror());
  return h;
}

static void *findProc(const char *name)
{
  void *p = name ? dlsym(lib, name) : NULL;
  if (p == NULL && name) fprintf(stderr, "nmwrap: %s\n", dlerror());
  return p;
}

static int callFEX(double t, double *yy, double *xx, double *fy, double *fx)
{
  JNIEnv *env = solveEnv;
  if ((*env)->ExceptionCheck(env)) return -8;
  if (yy) (*env)->SetDoubleArrayRegion(env, jy, 0, NY, yy);
  if (xx) (*env)->SetDoubleArrayRegion(env, jx, 0, NX, xx);
  static jmethodID m;
  if (!m) m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cbObj), "FEX", "(D[D[D[D[D)I");
  int r = (*env)->CallIntMethod(env, cbObj, m, t, jy, jx, jfy, jfx);
  if ((*env)->ExceptionCheck(env)) return -8;
  if (fy) (*env)->GetDoubleArrayRegion(env, jfy, 0, NY, fy);
  if (fx) (*env)->GetDoubleArrayRegion(env, jfx, 0, NX, fx);
  return r;
}

static int callSOLOUT(double t, double *yy, double *xx)
{
  JNIEnv *env = solveEnv;
  if ((*env)->ExceptionCheck(env)) return -8;
  if (yy) (*env)->SetDoubleArrayRegion(env, jy, 0, NY, yy);
  if (xx) (*env)->SetDoubleArrayRegion(env, jx, 0, NX, xx);
  static jmethodID m;
  if (!m) m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cbObj), "SOLOUT", "(D[D[D)I");
  int r = (*env)->CallIntMethod(env, cbObj, m, t, jy, jx);
  return (*env)->ExceptionCheck(env) ? -8 : r;
}

/* libffi closure body for FEXProc and SOLOUTProc: picks the arguments out by the spec's list */
static void callback(ffi_cif *cif, void *ret, void **args, void *data)
{
  PROC *pr = (PROC *)data;
  double t = 0, *yy = NULL, *xx = NULL, *fy = NULL, *fx = NULL;
  int *ier = NULL;
  for (int k = 0; k < pr->n; k++) {
    PARAM *p = &pr->p[k];
    void *a = (p->passing == PASS_REF && !isArray(p->subtype)) ? *(void **)args[k] : args[k];
    switch (p->subtype) {
      case T_: t = *(double *)a; break;
      case Y_: yy = *(double **)a; break;
      case X_: xx = *(double **)a; break;
      case YOUT_: fy = *(double **)a; break;
      case XOUT_: fx = *(double **)a; break;
      case IER_: if (p->passing == PASS_REF) ier = (int *)a; break;
    }
  }
  int r = pr == &fexProc ? callFEX(t, yy, xx, fy, fx) : callSOLOUT(t, yy, xx);
  if (ier) *ier = r;
  *(ffi_arg *)ret = (ffi_arg)r;
}

static int fexC(double t, double *yy, double *xx, double *fy, double *fx) { return callFEX(t, yy, xx, fy, fx); }
static int soloutC(double t, double *yy, double *xx) { return callSOLOUT(t, yy, xx); }

static int readParams(JNIEnv *env, jobjectArray a, PROC *pr)
{
  pr->n = a ? (*env)->GetArrayLength(env, a) : 0;
  pr->p = calloc(pr->n + 1, sizeof(PARAM));
  pr->types = calloc(pr->n + 1, sizeof(ffi_type *));
  for (int k = 0; k < pr->n; k++) {
    jobject o = (*env)->GetObjectArrayElement(env, a, k);
    PARAM *p = &pr->p[k];
    p->subtype = getInt(env, o, "subtype");
    p->passing = getInt(env, o, "passing");
    p->nValue = getInt(env, o, "nValue");
    p->dValue = (*env)->GetDoubleField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "dValue", "D"));
    if (p->subtype == DUMMY_ARRAY) p->array = calloc(p->nValue + 1, sizeof(double));
    pr->types[k] = (p->passing == PASS_REF || isArray(p->subtype) || p->subtype == FEXPROC_ || p->subtype == SOLOUTPROC_)
        ? &ffi_type_pointer : isInt(p->subtype) ? &ffi_type_sint : &ffi_type_double;
  }
  return ffi_prep_cif(&pr->cif, FFI_DEFAULT_ABI, pr->n, &ffi_type_sint, pr->types) == FFI_OK ? 0 : 1;
}

static int makeClosure(PROC *pr)
{
  pr->closure = ffi_closure_alloc(sizeof(ffi_closure), &pr->code);
  return pr->closure && ffi_prep_closure_loc(pr->closure, &pr->cif, callback, pr, pr->code) == FFI_OK ? 0 : 1;
}

static void freeProc(PROC *pr)
{
  for (int k = 0; k < pr->n; k++) free(pr->p[k].array);
  if (pr->closure) ffi_closure_free(pr->closure);
  free(pr->p);
  free(pr->types);
  memset(pr, 0, sizeof *pr);
}

JNIEXPORT void JNICALL Java_com_xj_jnumeric_nativemethod_NativeNumMethodLib_setupCallbackObject
  (JNIEnv *env, jobject self, jobject obj)
{
  if (cbObj) (*env)->DeleteGlobalRef(env, cbObj);
  cbObj = (*env)->NewGlobalRef(env, obj);
}

JNIEXPORT jint JNICALL Java_com_xj_jnumeric_nativemethod_NativeNumMethodLib_closeNativeLib
  (JNIEnv *env, jobject self)
{
  if (closeProc) ((void (*)(void))closeProc)();
  if (lib) dlclose(lib);
  lib = proc = closeProc = NULL;
  freeProc(&mainProc);
  freeProc(&fexProc);
  freeProc(&soloutProc);
  free(y); free(x); free(yout); free(xout);
  y = x = yout = xout = NULL;
  return 0;
}

JNIEXPORT jint JNICALL Java_com_xj_jnumeric_nativemethod_NativeNumMethodLib_initializeNativeLib
  (JNIEnv *env, jobject self, jint ny, jint nx, jobject spec)
{
  NY = ny; NX = nx;
  y = calloc(NY + 1, sizeof(double)); yout = calloc(NY + 1, sizeof(double));
  x = calloc(NX + 1, sizeof(double)); xout = calloc(NX + 1, sizeof(double));
  wrapperType = (*env)->CallIntMethod(env, spec,
      (*env)->GetMethodID(env, (*env)->GetObjectClass(env, spec), "getWrapperType", "()I"));
  char *path = callStr(env, cbObj, "getNativeNumLibsPath");
  char *libName = callStr(env, spec, wrapperType == 1 ? "getLibName" : "getWrapperLibName");
  char *procName = callStr(env, spec, "getProcName");
  int err = (lib = openLib(path, libName)) == NULL || (proc = findProc(procName)) == NULL;
  if (!err && wrapperType == 1) {
    const char *sig = "()[Lcom/xj/jnumeric/nativemethod/Param;";
    err = readParams(env, (jobjectArray)callObj(env, spec, "getParams", sig), &mainProc)
       || readParams(env, (jobjectArray)callObj(env, spec, "getCallbackParams", sig), &fexProc)
       || readParams(env, (jobjectArray)callObj(env, spec, "getSoloutParams", sig), &soloutProc)
       || makeClosure(&fexProc) || makeClosure(&soloutProc);
  }
  else if (!err) {
    char *initName = callStr(env, spec, "getInitProcName"), *closeName = callStr(env, spec, "getCloseProcName");
    char *methodLib = callStr(env, spec, "getLibName");
    jobjectArray pairs = (jobjectArray)callObj(env, spec, "getParams",
        "()[Lcom/xj/jnumeric/nativemethod/MethodSpecCustom$ParamsPair;");
    int n = pairs ? (*env)->GetArrayLength(env, pairs) : 0;
    char **names = calloc(n + 1, sizeof(char *)), **values = calloc(n + 1, sizeof(char *));
    for (int k = 0; k < n; k++) {
      jobject o = (*env)->GetObjectArrayElement(env, pairs, k);
      jclass c = (*env)->GetObjectClass(env, o);
      jstring s = (jstring)(*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, "name", "Ljava/lang/String;"));
      const char *u = (*env)->GetStringUTFChars(env, s, NULL);
      names[k] = strdup(u); (*env)->ReleaseStringUTFChars(env, s, u);
      s = (jstring)(*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, "value", "Ljava/lang/String;"));
      u = (*env)->GetStringUTFChars(env, s, NULL);
      values[k] = strdup(u); (*env)->ReleaseStringUTFChars(env, s, u);
    }
    void *initProc = initName ? findProc(initName) : NOPROC;
    closeProc = closeName ? findProc(closeName) : NOPROC;
    err = (initName && !initProc) || (closeName && !closeProc) || (initProc &&
        ((int (*)(int, int, const char *, int, const char **, const char **))initProc)(NY, NX, methodLib, n,
            (const char **)names, (const char **)values) != 0);
    for (int k = 0; k < n; k++) { free(names[k]); free(values[k]); }
    free(names); free(values); free(initName); free(closeName); free(methodLib);
  }
  free(path); free(libName); free(procName);
  if (err) {
    closeProc = NULL;
    Java_com_xj_jnumeric_nativemethod_NativeNumMethodLib_closeNativeLib(env, self);
  }
  return err ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_xj_jnumeric_nativemethod_NativeNumMethodLib_nativeSolve
  (JNIEnv *env, jobject self, jdouble t, jdouble tout, jdoubleArray Y, jdoubleArray aux,
   jint istart, jint iout, jdouble rtol, jdouble atol)
{
  int ny = Y ? (*env)->GetArrayLength(env, Y) : 0, nx = aux ? (*env)->GetArrayLength(env, aux) : 0;
  if (ny > NY) ny = NY;
  if (nx > NX) nx = NX;
  if (ny) (*env)->GetDoubleArrayRegion(env, Y, 0, ny, y);
  if (nx) (*env)->GetDoubleArrayRegion(env, aux, 0, nx, x);
  memcpy(yout, y, NY * sizeof(double));
  memcpy(xout, x, NX * sizeof(double));
  solveEnv = env;
  jy = (*env)->NewDoubleArray(env, NY); jfy = (*env)->NewDoubleArray(env, NY);
  jx = (*env)->NewDoubleArray(env, NX); jfx = (*env)->NewDoubleArray(env, NX);
  (*env)->SetDoubleArrayRegion(env, jy, 0, NY, y);
  (*env)->SetDoubleArrayRegion(env, jx, 0, NX, x);
  int ier, hasYOUT = 0, hasXOUT = 0;
  if (wrapperType == 1) {
    int n = mainProc.n, kIER = -1;
    union { int i; double d; void *p; } *val = calloc(n + 1, sizeof *val);
    void **ref = calloc(n + 1, sizeof(void *)), **avalues = calloc(n + 1, sizeof(void *));
    for (int k = 0; k < n; k++) {
      PARAM *p = &mainProc.p[k];
      switch (p->subtype) {
        case NX_: val[k].i = NX; break;
        case NY_: val[k].i = NY; break;
        case T_: val[k].d = t; break;
        case TOUT_: val[k].d = tout; break;
        case ISTART_: val[k].i = istart; break;
        case IOUT_: val[k].i = iout; break;
        case RTOL_: val[k].d = rtol; break;
        case ATOL_: val[k].d = atol; break;
        case IER_: val[k].i = 0; kIER = k; break;
        case DUMMY_INT: val[k].i = p->nValue; break;
        case DUMMY_DOUBLE: val[k].d = p->dValue; break;
        case X_: val[k].p = x; break;
        case Y_: val[k].p = y; break;
        case XOUT_: val[k].p = xout; hasXOUT = 1; break;
        case YOUT_: val[k].p = yout; hasYOUT = 1; break;
        case DUMMY_ARRAY: val[k].p = p->array; break;
        case FEXPROC_: val[k].p = fexProc.code; break;
        case SOLOUTPROC_: val[k].p = soloutProc.code; break;
      }
      int byValue = isArray(p->subtype) || p->subtype == FEXPROC_ || p->subtype == SOLOUTPROC_ || p->passing != PASS_REF;
      ref[k] = &val[k];
      avalues[k] = byValue ? (void *)&val[k] : (void *)&ref[k];
    }
    ffi_arg rc = 0;
    ffi_call(&mainProc.cif, FFI_FN(proc), &rc, avalues);
    ier = kIER >= 0 ? val[kIER].i : (int)rc;
    free(val); free(ref); free(avalues);
  }
  else {
    double tt = t;
    ier = ((int (*)(double *, double, double *, double *, int, int, double, double, FEXFN, SOLOUTFN))proc)
        (&tt, tout, y, x, istart, iout, rtol, atol, fexC, soloutC);
  }
  if (!(*env)->ExceptionCheck(env)) {
    if (ny) (*env)->SetDoubleArrayRegion(env, Y, 0, ny, hasYOUT ? yout : y);
    if (nx) (*env)->SetDoubleArrayRegion(env, aux, 0, nx, hasXOUT ? xout : x);
  }
  (*env)->DeleteLocalRef(env, jy); (*env)->DeleteLocalRef(env, jfy);
  (*env)->DeleteLocalRef(env, jx); (*env)->DeleteLocalRef(env, jfx);
  return ier;
}
