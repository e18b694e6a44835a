package com.bralatix.tools.codegen.java;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A method signature descriptor.
 * <p>
 * A {@link MethodSignature} object represents the essential components of a Java method
 * declaration: its name, return type, parameter types and required checked exception types. A
 * {@link MethodSignature} can be obtained via the static factory
 * {@link #of(String, Class) MethodSignature.of(...)}.
 * <p>
 * A {@link MethodSignature} can be resolved against a given source class via
 * {@link #resolver(Class) resolver(...)}.
 */
@Beta
public final class MethodSignature {

  // ---- Factory ----

  /**
   * Creates a method descriptor with no parameters and no required checked exception types.
   * <p>
   * If any parameters are {@code null}, this method throws a {@link NullPointerException}.
   */
  public static final MethodSignature of(String methodName, Class<?> returnType) {
    // Both defaults are empty immutable collections, so the getters never return null even when no
    // lists are passed.
    return of(methodName, returnType, ImmutableList.of(), ImmutableSet.of());
  }

  /**
   * Creates a method descriptor with no required checked exception types.
   * <p>
   * If any parameters are {@code null}, this method throws a {@link NullPointerException}.
   */
  public static final MethodSignature of(
      String methodName,
      Class<?> returnType,
      List<Class<?>> parameterTypes) {

    return of(methodName, returnType, parameterTypes, ImmutableSet.of());
  }

  /**
   * Creates a method descriptor.
   * <p>
   * If any parameters are {@code null}, this method throws a {@link NullPointerException}.
   * <p>
   * If any elements in {@code requiredCheckedExceptionTypes} do not extend {@link Exception}, or
   * extend {@link RuntimeException}, this method throws an {@link IllegalArgumentException}.
   */
  public static final MethodSignature of(
      String methodName,
      Class<?> returnType,
      List<Class<?>> parameterTypes,
      Set<Class<?>> requiredCheckedExceptionTypes) {

    // All four arguments are checked before the exception loop, so a null set fails with its own
    // message rather than inside the loop.
    Objects.requireNonNull(methodName, "method name");
    Objects.requireNonNull(returnType, "return type");
    Objects.requireNonNull(parameterTypes, "parameter types");
    Objects.requireNonNull(requiredCheckedExceptionTypes, "required checked exception types");

    // A type counts as checked here only if it extends Exception and does not extend
    // RuntimeException.
    for (Class<?> checkedExceptionType : requiredCheckedExceptionTypes) {
      if (!Exception.class.isAssignableFrom(checkedExceptionType)
          || RuntimeException.class.isAssignableFrom(checkedExceptionType)) {
        throw new IllegalArgumentException(checkedExceptionType.getName() +
            " is not a checked Exception type.");
      }
    }

    // Copying into Guava immutable collections detaches the descriptor from the caller's list and
    // set. Those copies reject null elements, and the set copy drops duplicates.
    return new MethodSignature(
        methodName,
        returnType,
        ImmutableList.copyOf(parameterTypes),
        ImmutableSet.copyOf(requiredCheckedExceptionTypes));
  }

  /**
   * The constructor is private and receives only immutable copies from the factory, so every
   * instance stays immutable.
   */
  private MethodSignature(
      String methodName,
      Class<?> returnType,
      ImmutableList<Class<?>> parameterTypes,
      ImmutableSet<Class<?>> requiredCheckedExceptionTypes) {

    this.methodName = methodName;
    this.returnType = returnType;
    this.parameterTypes = parameterTypes;

    this.requiredCheckedExceptionTypes = requiredCheckedExceptionTypes;
  }

  // ---- Getters ----

  /** Returns the method name. */
  public final String getName() {
    return methodName;
  }

  /** Returns the method's return type. */
  public final Class<?> getReturnType() {
    return returnType;
  }

  /** Returns the list of parameter types. */
  public final List<Class<?>> getParameterTypes() {
    // This returns the immutable copy directly, so callers cannot modify it and any attempt
    // throws.
    return parameterTypes;
  }

  /** Returns the checked exception types that must be thrown. */
  public final Set<Class<?>> getRequiredCheckedExceptionTypes() {
    return requiredCheckedExceptionTypes;
  }

  // ---- Resolution methods ----

  /**
   * Creates a {@link MethodResolver} for this {@link MethodSignature} on the given source type.
   *
   * @param sourceType The type to resolve the method against.
   */
  public final MethodResolver resolver(Class<?> sourceType) {
    // Resolution is delegated entirely to MethodResolver, and this descriptor is passed as is.
    return MethodResolver.of(sourceType, this);
  }

  // ---- Fields ----

  private final String methodName;
  private final Class<?> returnType;

  private final ImmutableList<Class<?>> parameterTypes;
  private final ImmutableSet<Class<?>> requiredCheckedExceptionTypes;
}
