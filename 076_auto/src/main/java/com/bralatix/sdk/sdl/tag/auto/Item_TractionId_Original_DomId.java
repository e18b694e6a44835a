package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * Item-scoped tag that outputs A safe DOM node id gleened from the original entry an item was created from. Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Original_DomId extends Tag {
  
  /**
   * The DOM id is written as returned by the original entry. A null item, TractionId or original
   * is caught, logged as a missing object, and writes nothing.
   */
  public final void eval ( Scope scope, PrintWriter out ) throws IOException {
    try {
      write_if_not_null ( out, scope.getCurrentItem ().getTractionId ().getOriginal ().getDomId () );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // Unexpected runtime errors are logged and swallowed, and no output is written.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
  }
}
