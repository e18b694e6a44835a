package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * Item-scoped tag that outputs the {@link com.bralatix.sdk.EntryId} of the {@link com.bralatix.sdk.Item} &#x27;s latest {@link com.bralatix.sdk.TractionId} &#x27;s latest {@link com.bralatix.sdk.EntryId} . Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Latest_Latest extends Tag {
  public Item_TractionId_Latest_Latest(Configuration configuration) {
      super(configuration);
  }

  
  /**
   * Two getLatest calls, both using the scope's context: first on the item's TractionId, then on
   * that result. A null at either step is caught and logged as a missing object.
   */
  public final void eval ( Scope scope, PrintWriter out ) throws IOException {
    try {
      write_if_not_null ( out, String.valueOf ( scope.getCurrentItem ().getTractionId ().getLatest ( scope.getContext () ).getLatest ( scope.getContext () ) ) );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // Other runtime failures are logged, and the tag writes nothing for this evaluation.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
  }
}
