package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * Item-scoped tag that outputs the {@link com.bralatix.sdk.EntryId} of the {@link com.bralatix.sdk.Item} &#x27;s latest {@link com.bralatix.sdk.TractionId} &#x27;s original {@link com.bralatix.sdk.EntryId} . Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Latest_Original extends Tag {
  
  /**
   * Outputs the original of the latest entry, in that order. A missing item, TractionId or latest
   * entry is caught as a NullPointerException and logged, and nothing is written.
   */
  public final void eval ( Scope scope, PrintWriter out ) throws IOException {
    try {
      write_if_not_null ( out, String.valueOf ( scope.getCurrentItem ().getTractionId ().getLatest ( scope.getContext () ).getOriginal () ) );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // Any other runtime error is logged with the scope. The tag leaves the output untouched.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
  }
}
