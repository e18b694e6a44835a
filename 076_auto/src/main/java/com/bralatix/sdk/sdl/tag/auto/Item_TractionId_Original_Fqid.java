package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * Item-scoped tag that outputs the {@link com.bralatix.sdk.EntryFqid} of the {@link com.bralatix.sdk.Item} &#x27;s original {@link com.bralatix.sdk.TractionId} . Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Original_Fqid extends Tag {
  
  /**
   * The fully qualified id of the original entry is converted with String.valueOf. A null item or
   * TractionId is caught and logged, and nothing is written.
   */
  public final void eval ( Scope scope, PrintWriter out ) throws IOException {
    try {
      write_if_not_null ( out, String.valueOf ( scope.getCurrentItem ().getTractionId ().getOriginal ().getFqid () ) );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // Any other runtime error is logged with the scope, and the tag writes nothing.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
  }
}
