/*
 * Fits a least-squares polynomial of degree NP to samples (X, FX). The constructor checks that X
 * strictly increases and builds the matrix of powers X^p; solve computes the coefficients as
 * V·S⁻¹·Uᵀ·FX from the singular value decomposition, and get evaluates the fitted polynomial with
 * Horner's rule. solve must run before get, since get reads koeff.
 */
package com.xj.jnumeric.approx;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

public class LSQP {

  private int N   = 0;
  private int NP  = 0; 
  private double[] X  = null;
  private double[] FX = null;
  private double[][] A  = null;
  private double[] koeff = null;

  private double[][] AFX    = null;
  private double[][] Akoeff = null;

  public LSQP(int NP_, double[] X_, double[] FX_) {
    N  = X_.length;
    NP = NP_;
    // At least NP+1 samples are needed, so three samples allow at most degree 2.
    if (N <= NP) throw new IllegalArgumentException("Order of the polinomial is too high");

    X  = new double[N];
    FX = new double[N];
    A  = new double[N][NP+1];

    X  = X_;
    FX = FX_;
    check(X);

// upuni M - Ver/der matricu
    for (int n = 0; n < N; n++) A[n][0] = 1.0d;
    for (int n = 0; n < N; n++) {
      for (int p = 1; p <= NP; p++) {
        // Each column is the previous one times X[n], so A[n][p] equals X[n] to the power p.
        A[n][p] = A[n][p-1] * X[n];
      }
    }
  }

  private void check(double[] S) {
    for (int n = 1; n < N; n++) if(S[n-1] >= S[n]) throw new IllegalArgumentException("Data samples must be in the increasing order");
  }

  public double[] solve(int NP_) {
    SingularValueDecomposition SV;
    Matrix AM;
    Matrix FXM;
    Matrix Sinv;
    Matrix Z;
    double sigma;
    int k;

    AM   = new Matrix(A);
    AFX  = new double[N][1];
    Akoeff = new double[NP_+1][1];
    koeff = new double[NP_+1];

    for (k=0; k<N; k++) AFX[k][0] = FX[k];
    FXM = new Matrix(AFX);

    SV  = new SingularValueDecomposition(AM);
// provjeru singularnosti 
// racun inverza matrice za analizu 
     Sinv = new Matrix(NP_+1,NP_+1);
     for (k=0; k<=NP_; k++) {
       sigma = (SV.getS()).get(k,k);
       // A zero singular value means the columns are linearly dependent, so the fit has no unique
       // answer.
       if (sigma == 0.0d) { 
         throw new IllegalArgumentException("The matrix of normal system is singular.");
       }
       else Sinv.set(k,k,(1.0d/sigma));
     }
 
     Z = SV.getV().times(Sinv.times((SV.getU().transpose()).times(FXM)));
     Akoeff = Z.getArray();
     for (k=0; k<=NP_; k++) koeff[k] = Akoeff[k][0];
     return koeff;
  }

  public double get(double x) {
    double Asum=0.0d;
    int k=0;

    if (NP == 0) Asum = koeff[0];
    else {
      // For NP 2 this computes (k2·x + k1)·x + k0.
      Asum = koeff[NP]*x+koeff[NP-1];
      for (k=2; k<=NP; k++) Asum = Asum*x+koeff[NP-k];
    }
    return Asum;
  }

}
