/*
 * Unchecked exception type with no message or state of its own.
 */
package com.xj.anylogic;

public class FinishedException extends RuntimeException {
}
