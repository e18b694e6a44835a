/*
 * Declares a runnable tag generator entry point whose main, run and runWithExitCode have no
 * behaviour yet, together with private providers that each pair a type with the reflected method
 * that returns an instance of it.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.lang.reflect.Method;

/**
 * Tag generator entry point. Currently a stub: {@link #main(String[])} and {@link #run()} do
 * nothing and {@link #runWithExitCode()} always returns {@code -1}.
 */
@Beta
public final class ConfigurableTagGenerator implements Runnable {

  public static final void main(String[] args) {
  }

  @Override
  public final void run() {
  }

  public final int runWithExitCode() {
    return -1;
  }

  /**
   * provide throws NoSuchMethodException when the lookup by name and parameter types finds no
   * public method.
   */
  private interface Provider<T> {

    Class<T> type();

    Method provide() throws NoSuchMethodException;

  }

  private static final Provider<Context> CONTEXT = new Provider<>() {
    @Override
    public final Class<Context> type() {
      return Context.class;
    }

    @Override
    public final Method provide() throws NoSuchMethodException {
      return Scope.class.getMethod("getContext");
    }

  };

  /**
   * getMethod matches on exact parameter types, so Scope.class is passed to select
   * getAttributesAsGetProperty(Scope).
   */
  private static final Provider<GetProperty> ATTRIBUTE_GET_PROPERTY = new Provider<>() {
    @Override
    public final Class<GetProperty> type() {
      return GetProperty.class;
    }

    @Override
    public final Method provide() throws NoSuchMethodException {
      return Tag.class.getMethod("getAttributesAsGetProperty", Scope.class);
    }

  };

}
