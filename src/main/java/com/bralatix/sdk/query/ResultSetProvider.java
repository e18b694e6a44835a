/*
 * Single-method contract, usable as a lambda, mapping a parameter P to a result T.
 */
package com.bralatix.sdk.query;

@FunctionalInterface
public interface ResultSetProvider<P, T>
{
  T get(P param);
}
