package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * Item-scoped tag that outputs the {@link com.bralatix.sdk.EntryId} of the {@link com.bralatix.sdk.Item} &#x27;s original {@link com.bralatix.sdk.TractionId} . Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Original_Id extends Tag {
  
  /**
   * The original entry's id is converted with String.valueOf. A null earlier in the chain is
   * caught, logged as a missing object, and produces no output.
   */
  public final void eval ( Scope scope, PrintWriter out ) throws IOException {
    try {
      write_if_not_null ( out, String.valueOf ( scope.getCurrentItem ().getTractionId ().getOriginal ().getId () ) );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // Unexpected runtime errors are logged and swallowed, leaving the output empty.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
  }
}
