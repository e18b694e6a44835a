package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * Item-scoped tag that outputs the {@link com.bralatix.sdk.EntryId} of the {@link com.bralatix.sdk.Item} &#x27;s original {@link com.bralatix.sdk.TractionId} &#x27;s original {@link com.bralatix.sdk.EntryId} . Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Original_Original extends Tag {
  public Item_TractionId_Original_Original(Configuration configuration) {
      super(configuration);
  }

  
  /**
   * getOriginal is applied twice, the second time on the first result. A null at either step is
   * caught and logged, and nothing is written.
   */
  public final void eval ( Scope scope, PrintWriter out ) throws IOException {
    try {
      write_if_not_null ( out, String.valueOf ( scope.getCurrentItem ().getTractionId ().getOriginal ().getOriginal () ) );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // Unexpected runtime errors are logged with the scope, and the output stays empty.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
  }
}
