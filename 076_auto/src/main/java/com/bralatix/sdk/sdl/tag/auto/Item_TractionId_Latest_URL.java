package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * Item-scoped tag that outputs the URL of the {@link com.bralatix.sdk.Item} &#x27;s latest {@link com.bralatix.sdk.TractionId} . Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Latest_URL extends Tag {
  
  /**
   * The URL is built with the scope's current URL generator, not its context. A null in the chain
   * is caught and logged, and nothing is written.
   */
  public final void eval ( Scope scope, PrintWriter out ) throws IOException {
    try {
      write_if_not_null ( out, scope.getCurrentItem ().getTractionId ().getLatest ( scope.getContext () ).getURL ( scope.getCurrentUrlGenerator () ) );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // Unexpected runtime errors are logged, and the tag emits nothing.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
  }
}
