package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * Item-scoped tag that outputs the {@link com.bralatix.sdk.Entry} of the {@link com.bralatix.sdk.Item} &#x27;s {@link com.bralatix.sdk.TractionId} &#x27;s original entry. Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Original_Entry extends Tag {
  
  /**
   * The original's entry is converted with String.valueOf before writing. A null earlier in the
   * chain is caught as a NullPointerException, logged, and nothing is written.
   */
  public final void eval ( Scope scope, PrintWriter out ) throws IOException {
    try {
      write_if_not_null ( out, String.valueOf ( scope.getCurrentItem ().getTractionId ().getOriginal ().getEntry () ) );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // Other runtime errors are logged and swallowed, leaving the output unchanged.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
  }
}
