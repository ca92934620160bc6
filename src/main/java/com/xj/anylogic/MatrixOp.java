package com.xj.anylogic;

/** Subclass of \Func, implemented in a separate file.
*/               
public class MatrixOp extends Func
{
}
