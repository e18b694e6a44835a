package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * Item-scoped tag that outputs the {@link com.bralatix.sdk.EntryType} of the {@link com.bralatix.sdk.Item} &#x27;s latest {@link com.bralatix.sdk.TractionId} . Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Latest_Type extends Tag {
  public Item_TractionId_Latest_Type(Configuration configuration) {
      super(configuration);
  }

  
  /**
   * Type is converted with String.valueOf before writing. A missing item, TractionId or latest
   * entry is caught, logged as a missing object, and leaves the output empty.
   */
  public final void eval ( Scope scope, PrintWriter out ) throws IOException {
    try {
      write_if_not_null ( out, String.valueOf ( scope.getCurrentItem ().getTractionId ().getLatest ( scope.getContext () ).getType () ) );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // Other runtime failures are logged and swallowed, keeping template rendering going.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
  }
}
