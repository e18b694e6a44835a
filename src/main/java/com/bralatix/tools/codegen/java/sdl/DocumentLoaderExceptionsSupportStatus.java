package com.bralatix.tools.codegen.java.sdl;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.DocumentLoadFailedException;

import java.lang.reflect.Method;

public enum DocumentLoaderExceptionsSupportStatus {

  /**
   * The method declares neither an {@link AuthenticationException} or
   * {@link DocumentLoadFailedException} nor any other non-runtime exception type.
   */
  NONE,
  /**
   * The method declares at least one {@link AuthenticationException} or
   * {@link DocumentLoadFailedException} and no other non-runtime exception type.
   */
  SUPPORTED,
  /**
   * The method declares a non-runtime exception type that is neither an
   * {@link AuthenticationException} nor a {@link DocumentLoadFailedException}.
   */
  UNSUPPORTED,
  ;

  static final DocumentLoaderExceptionsSupportStatus get(Method method) {

    int supported = 0;

    // Per javadoc, getExceptionTypes() never returns null. May return an empty array.
    for (Class<?> exceptionType : method.getExceptionTypes()) {

      // A subclass of either exception counts as supported. Each declared type adds one, so
      // declaring both gives a count of 2.
      if (AuthenticationException.class.isAssignableFrom(exceptionType)) {
        ++supported;
        continue;
      }

      if (DocumentLoadFailedException.class.isAssignableFrom(exceptionType)) {
        ++supported;
        continue;
      }

      // Runtime exception types are skipped entirely, so a method declaring only them yields NONE.
      if (RuntimeException.class.isAssignableFrom(exceptionType)) {
        continue;
      }

      // The first unsupported checked type returns at once, even if supported types were already
      // counted.
      return UNSUPPORTED;
    }

    if (supported == 0) {
      return NONE;
    }

    return SUPPORTED;
  }

}
