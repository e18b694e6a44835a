package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * Outputs the status of the {@link com.bralatix.sdk.Item} &#x27;s latest {@link com.bralatix.sdk.TractionId} . Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Latest_Status extends Tag {
  public Item_TractionId_Latest_Status(Configuration configuration) {
      super(configuration);
  }

  
  /**
   * Status depends on the scope's context and is converted with String.valueOf. A null along the
   * chain is caught and logged, and nothing is written.
   */
  public final void eval ( Scope scope, PrintWriter out ) throws IOException {
    try {
      write_if_not_null ( out, String.valueOf ( scope.getCurrentItem ().getTractionId ().getLatest ( scope.getContext () ).getStatus ( scope.getContext () ) ) );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // Any other runtime error is logged against the scope, and the tag writes nothing.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
  }
}
