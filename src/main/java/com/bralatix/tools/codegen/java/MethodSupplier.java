/*
 * Functional interface that supplies a reflective Method, reporting lookup failure as
 * NoSuchMethodException.
 */
package com.bralatix.tools.codegen.java;

import com.google.common.annotations.Beta;

import java.lang.reflect.Method;

@FunctionalInterface
@Beta
public interface MethodSupplier {

  Method getMethod() throws NoSuchMethodException;
}
