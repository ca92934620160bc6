package com.xj.anylogic;

import com.xj.solvers.BaseFunction;

/**
 * Object to represent a math function with one double result.
 */
public abstract class DoubleFunction extends BaseFunction
{
	/**
	 * Subclasses compute the function's single double result here.
	 */
	public abstract double value();
}
