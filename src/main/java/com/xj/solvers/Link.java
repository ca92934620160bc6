/*
 * Formula subtype that declares no members of its own.
 */
package com.xj.solvers;

public interface Link extends Formula
{
}
