package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * Item-scoped tag that outputs the name of the {@link com.bralatix.sdk.Item} &#x27;s original {@link com.bralatix.sdk.TractionId} . Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Original_Name extends Tag {
  
  /**
   * The name is written as returned. A null item, TractionId or original entry is caught, logged
   * as a missing object, and leaves the output unchanged.
   */
  public final void eval ( Scope scope, PrintWriter out ) throws IOException {
    try {
      write_if_not_null ( out, scope.getCurrentItem ().getTractionId ().getOriginal ().getName () );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // Other runtime errors are logged and swallowed, so rendering continues.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
  }
}
