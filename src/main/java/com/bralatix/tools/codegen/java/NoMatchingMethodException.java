/*
 * Builds the unchecked exceptions that report why a method signature failed to match a reflected
 * method: a wrapped lookup failure, a mismatched return type, or a missing or unexpected exception
 * type. Each public factory builds its message from methodToString and Class.getName and passes it
 * to a private constructor, so callers obtain instances only through these factories.
 */
package com.bralatix.tools.codegen.java;

import java.lang.reflect.Method;

/**
 * A {@link RuntimeException} thrown when a {@link MethodSignature} cannot be matched to a
 * {@link Method}.
 */
public final class NoMatchingMethodException extends RuntimeException {

  private static final long serialVersionUID = 2315947844976339602L;

  /**
   * No message is supplied, so Throwable(Throwable cause) uses the wrapped exception's toString as
   * the message.
   */
  public static final NoMatchingMethodException forNoSuchMethod(NoSuchMethodException e) {
    return new NoMatchingMethodException(e);
  }

  public static final NoMatchingMethodException forMismatchedReturnType(
      Method method,
      Class<?> expectedReturnType,
      Class<?> actualReturnType) {

    return new NoMatchingMethodException(
        methodToString(method) + " expected return type " +
            expectedReturnType.getName() + " but was " +
            actualReturnType.getName() +
            ".");
  }

  public static final NoMatchingMethodException forMissingExceptionType(
      Method method,
      Class<?> missingExceptionType) {

    return new NoMatchingMethodException(
        methodToString(method) + " does not throw the expected Exception type " +
            missingExceptionType.getName() +
            ".");
  }

  public static final NoMatchingMethodException forUnexpectedExceptionType(
      Method method,
      Class<?> unexpectedExceptionType) {

    return new NoMatchingMethodException(
        methodToString(method) + " throws the unexpected Exception type " +
            unexpectedExceptionType.getName() +
            ".");
  }

  /**
   * Only the declaring class's simple name and the method name are used, so a method bar on Foo
   * prints as "Foo.bar", and overloads print the same.
   */
  private static final String methodToString(Method method) {
    return method.getDeclaringClass().getSimpleName() + "." + method.getName();
  }

  private NoMatchingMethodException(String message, Throwable cause) {
    super(message, cause);
  }

  private NoMatchingMethodException(String message) {
    super(message);
  }

  private NoMatchingMethodException(Throwable cause) {
    super(cause);
  }

}
