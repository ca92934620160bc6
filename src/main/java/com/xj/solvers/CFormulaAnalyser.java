/*
 * Analyses dependencies among formulas, each of which computes one target variable from argument
 * variables. The constructor wraps every equation that has a target in a CFormula and builds, for
 * each one, a boolean row marking which other formulas' targets it reads. isValid closes these
 * rows transitively by depth-first search and reports the first cycle found as a list of formulas.
 * SortOver uses the closed rows to rank and reorder the formulas so each one comes after those it
 * depends on. The break methods remove one formula from a cycle and rebuild the rows, after which
 * isValid must run again.
 */
package com.xj.solvers;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class CFormulaAnalyser
{
 /**
  * Depth-first states of a formula's closure: not started, on the current search path, and closed.
  */
 private static final int fdNone = 0,
                          fdMaking = 1, fdCompleted = 2;

 //--------------------------------------------------
 private class CFormula
 {
  public Set XL = null;
  /**
   * Non-positive sort rank set by SortOver; a formula that another one needs gets a lower rank.
   */
  public int Rank = 0;
  public Equation P;
  public Variable Y;
  public int N = 0;
  /**
   * DM[i] is true when this formula depends on formula i of the analyser's list: directly after
   * CreateDM, and transitively after a successful MakeFullDM.
   */
  public boolean[] DM = null;

  private int FD = fdNone;

  public CFormula(Variable Y,Set XL,Equation P)
  {
   this.Y = Y;
   this.P = P;
   this.XL = XL;
  }

  /**
   * Must be rebuilt for every formula whenever the list changes, since DM indices follow list
   * positions.
   */
  public void CreateDM(List FL)
  {
   N = FL.size();
   DM = new boolean[N]; //dependence matrix
   FD = fdNone; // rebuilt after a formula is removed, so the closure is made anew
   for(int i=0; i<N; i++)
   {
    CFormula F = (CFormula)FL.get(i);
    DM[i] = XL.contains(F.Y);
   }
  }

  /**
   * Depth-first closure: on reaching a formula still being made, a cycle exists and formulas are
   * appended to C as the recursion unwinds, until the cycle is back at its first formula.
   */
  public boolean MakeFullDM(int ord_num,List FL,List C)
  {
   boolean r = true;
   switch(FD) {
    case fdMaking :  r = false;
                     C.add(this);
                     break;
    case fdCompleted : break;
    case fdNone:
                     FD = fdMaking;
                     //snapshot of the direct dependencies before merging
                     boolean[] DMSP = new boolean[N];
                     int c = N;
                     for(int i=0; i<c; i++)
                       DMSP[i] = DM[i];
                     // Iterating the snapshot visits only direct dependencies; their closed rows
                     // are merged in, which already cover everything further down.
                     for(int i=0; i<c; i++)
                     {
                      if( !DMSP[i] ) continue;
                      CFormula F = (CFormula)FL.get(i);
                      if(F == this) continue;
                      if( !(r = F.MakeFullDM(i,FL,C)) )
                        { if( C.size() < 2 || C.get(0) != C.get(C.size()-1) ) C.add(this);
                          break;
                        }
                      BA_OR(N-1,DM,F.DM);
                     }
                     // A failed search resets the state to not started, so a later search can redo
                     // this formula.
                     if(r) FD = fdCompleted;
                     else {FD = fdNone;}
                     break;
   }
   return r;
  }
  /**
   * ORs Src into Dest for indices 0 through P inclusive, so callers pass N-1 to cover the whole
   * row.
   */
  private void BA_OR(int P, boolean[] Dest, boolean[] Src)
  {
   for(int i=0; i<=P; i++)
    Dest[i] = Dest[i] || Src[i];
  }

 }// class CFormula
 //--------------------------------------------------
 private ArrayList FL = null;
 /**
  * Set only by isValid; unless the last check found no cycle, SortOver just clears its argument.
  */
 private boolean Validated = false;

 public CFormulaAnalyser(Collection FL)
 {
  Equation P;
  Variable Y;
  Variable[] X;
  CFormula F;
  Set XL;

  this.FL = new ArrayList(FL.size());
  Iterator FI = FL.iterator();
  while( FI.hasNext() )
  {
   P = (Equation)FI.next();
   Y = P.getVar();
   // Equations without a target are left out, so row indices refer to the filtered list.
   if( Y == null ) continue;
   X = P.getArgs();
   if(X != null)
   {
    XL = new HashSet(X.length);
    for(int i=0; i<X.length; i++) XL.add(X[i]);
   }
   else XL = new HashSet();
   F = new CFormula(Y,XL,P);
   this.FL.add(F);
  }
  FI = this.FL.iterator();
  while( FI.hasNext() )
  {
   F = (CFormula)FI.next();
   F.CreateDM(this.FL);
  }
 }

 /**
  * Clears C and returns false on the first cycle it finds, leaving that cycle in C for
  * FormulaCycleToStr and the break methods.
  */
 public boolean isValid(List C)
 {
  CFormula F;
  boolean r;
  int c, i;

  C.clear();
  c = FL.size();
  //simplest check ->
  for(i=0; i<c; i++)
  {
   F = (CFormula)FL.get(i);
   if( F.XL.contains(F.Y) )
   {
    C.add(F);
    C.add(F);  // self-dependence: the cycle starts and ends at the same formula
    Validated = false;
    return false;
   }
  }
  //<---
  c = FL.size();
  r = true;
  // Each formula starts a search, and completed ones return at once, so each row is closed only
  // once.
  for(i=0; i<c; i++)
  {
   F = (CFormula)FL.get(i);
   if( !(r = F.MakeFullDM(i,FL,C)) ) break;
  }
  Validated = r;
  return r;
 }

 /**
  * Ranks start at 0, and each dependency of a formula is pushed one rank below it, repeating until
  * nothing changes. With A needing B and C and B needing C, one pass gives B -1 and C -2, and the
  * next pass changes nothing. This ends only on acyclic rows, hence the Validated guard; the
  * caller's list is then refilled with the equations in the new order.
  */
 public void SortOver(List FL)
 {
  boolean NeedIterate = true;
  int i, i1, i2, last;
  FL.clear();
  if(!Validated) return;
  CFormula CP;
  //
  last = this.FL.size()-1;
  while(NeedIterate)
  {
   NeedIterate = false;
   for(i2=0; i2<=last; i2++)
   {
    CP = (CFormula)this.FL.get(i2);
    for(i1=0; i1<=last; i1++)
    {
     if(!CP.DM[i1]) continue;
     CFormula CN = (CFormula)this.FL.get(i1);
     if( CN.Rank >= CP.Rank )
     {
      NeedIterate = true;
      CN.Rank = CP.Rank - 1;
     }
    }
   }
  }
  // Orders the formulas from the lowest rank up, so each one precedes its dependents.
  SortFormulas();
  for(i2=0; i2<=last; i2++)
  {
   CP = (CFormula)this.FL.get(i2);
   FL.add( CP.P );
  }
 }
 //--------------------------------------------------
 private void SortFormulas()
 {
  int k, c;
  int MV = 0;
  CFormula CP;

  c = FL.size()-1;
  for(k=0; k<=c; k++)
  {
   CP = (CFormula)FL.get(k);
   if(CP.Rank < MV) MV = CP.Rank;
  }
  // All ranks being 0 means there are no dependencies, so the original order is kept.
  if(MV == 0) return;
  MV = Math.abs(MV);

  // Buckets formulas by absolute rank; emitting from MV down to 0 puts dependencies first and
  // keeps list order within a bucket.
  Vector[] VS = new Vector[MV+1];
  for(k=0; k<=c; k++)
  {
   CP = (CFormula)(FL.get(k));
   int i = Math.abs(CP.Rank);
   if(VS[i] == null) VS[i] = new Vector();
   VS[i].add(CP);
  }
  FL.clear();
  for(k=MV; k>=0; k--)
  {
   int last = VS[k].size()-1;
   for(int i=0; i<=last; i++)
    FL.add( VS[k].get(i) );
  }
 }

 /**
  * Joins the target variables with arrows, for example x -> z -> x for a two-formula cycle.
  */
 public String FormulaCycleToStr(List C)
 {
  int c, i;
  String St = "";
  c = C.size() -1;
  for(i=0; i<=c; i++)
  {
   CFormula F = (CFormula)C.get(i);
   St += F.Y.toString();
   if(i < c) St+= " -> ";
  }
  return St;
 }
 //--------------------------------------------------
 public Variable BreakAlgebraicLoop( List C,
                                     List FLsorted,
                                     List FLalg
                                    )
 {
  // Picks the first Link in the cycle, evaluates it once, and turns it into an algebraic equation
  // by removing it from the analyser and FLsorted and adding it to FLalg. Returns its target, or
  // null with nothing changed when the cycle has no link or the evaluation throws.
  CFormula CF;
  int i,c;
  Variable W = null;
  c = C.size()-1;
  i = 0;
  while(  i<=c )
  {
   CF = (CFormula)C.get(i);
   if( !(CF.P instanceof Link) )
   i++;
   else
   {
    Link Lk = (Link)CF.P;
    try {
     Lk.assign();
    }
    catch(Throwable e)
    {
     return null;
    }
    FL.remove(CF);
    Lk.asEquation(true);
    // Rows are rebuilt because positions shift after the removal and the old closures still
    // include the removed formula.
    for(int k=0; k<FL.size(); k++) ((CFormula)FL.get(k)).CreateDM(FL);
    FLsorted.remove(Lk);
    FLalg.add(Lk);
    W = Lk.getVar();
    break;
   }
  }
  return W;
 }
 /**
  * Removes the formula in the cycle with the fewest arguments, the first one on ties, and marks it
  * as an equation; it remains in the caller's list, so the caller must remove it there.
  */
 public Formula BreakLocalAlgebraicLoop(List C)
 {
  CFormula CF;
  int i,c;
  int nca; //number of arguments
  int mnca= Integer.MAX_VALUE;
  Formula FM = null;
  CFormula CFM = null;
  c = C.size()-1;
  for(i=0; i<=c; i++)
  {
   CF = (CFormula)C.get(i);
   nca = CF.P.getArgs().length;
   if(nca < mnca)
   {
    mnca = nca;
    CFM = CF;
   }
  }
  if(CFM != null)
  {
   FL.remove(CFM);
   for(i=0; i<FL.size(); i++) ((CFormula)FL.get(i)).CreateDM(FL);
   FM = (Formula)CFM.P;
   FM.asEquation(true);
  }
  return FM;
 }
 public static PrintWriter PW = null;

}// class
