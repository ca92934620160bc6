/*
 * Empty abstract base type in this package, with no members declared.
 */
package com.xj.solvers;

public abstract class BaseFunction {
}
