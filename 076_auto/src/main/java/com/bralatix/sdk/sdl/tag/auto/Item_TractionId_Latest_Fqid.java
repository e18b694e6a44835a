package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * Item-scoped tag that outputs the {@link com.bralatix.sdk.EntryFqid} of the {@link com.bralatix.sdk.Item} &#x27;s latest {@link com.bralatix.sdk.TractionId} . Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Latest_Fqid extends Tag {
  
  /**
   * Writes nothing when the chain breaks. A missing item, TractionId or latest entry logs a
   * missing-object warning, and the output stays unchanged instead of the render failing.
   */
  public final void eval ( Scope scope, PrintWriter out ) throws IOException {
    try {
      write_if_not_null ( out, String.valueOf ( scope.getCurrentItem ().getTractionId ().getLatest ( scope.getContext () ).getFqid () ) );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // Unexpected runtime errors are logged and swallowed, so the rest of the template still
      // renders around an empty spot.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
  }
}
