package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * Item-scoped tag that outputs the name of the {@link com.bralatix.sdk.Item} &#x27;s latest {@link com.bralatix.sdk.TractionId} . Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Latest_Name extends Tag {
  
  /**
   * The name is written directly without String.valueOf. A null at any earlier step in the chain
   * is caught, logged as a missing object, and produces no output.
   */
  public final void eval ( Scope scope, PrintWriter out ) throws IOException {
    try {
      write_if_not_null ( out, scope.getCurrentItem ().getTractionId ().getLatest ( scope.getContext () ).getName () );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // Unexpected runtime errors are logged and swallowed, so the surrounding template keeps
      // rendering.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
  }
}
