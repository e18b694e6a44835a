package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * Item-scoped tag that outputs the original {@link com.bralatix.sdk.EntryId} of the {@link com.bralatix.sdk.Item} &#x27;s {@link com.bralatix.sdk.TractionId} . Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Original extends Tag {
  
  /**
   * The original entry id is converted with String.valueOf. A null item or TractionId is caught as
   * a NullPointerException and logged, and nothing is written.
   */
  public final void eval ( Scope scope, PrintWriter out ) throws IOException {
    try {
      write_if_not_null ( out, String.valueOf ( scope.getCurrentItem ().getTractionId ().getOriginal () ) );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // Any other runtime failure is logged against the scope, and the output stays empty.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
  }
}
