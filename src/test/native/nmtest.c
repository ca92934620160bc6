/* Test data for NativeMethodTest: an explicit Euler procedure called through the nmwrap library. */
#include <math.h>

typedef int (*FEXPROC)(double t, double *y, double *f);
typedef int (*SOLOUTPROC)(double t, double *y);

void euler(int NY, double T, double TOUT, double *Y, int *IER, FEXPROC FEX, SOLOUTPROC SOLOUT)
{
  double f[NY > 0 ? NY : 1];
  int n = (int)ceil((TOUT - T) / 0.01 - 1e-9);
  double h = (TOUT - T) / n;
  *IER = 0;
  for (int i = 1; i <= n && *IER == 0; i++) {
    if ((*IER = FEX(T, Y, f)) != 0) return;
    for (int k = 0; k < NY; k++) Y[k] += h * f[k];
    T = i == n ? TOUT : T + h;
    *IER = SOLOUT(T, Y);
  }
}
