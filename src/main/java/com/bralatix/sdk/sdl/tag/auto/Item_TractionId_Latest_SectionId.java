package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * Item-scoped tag that outputs the section ID of the {@link com.bralatix.sdk.Item} &#x27;s latest {@link com.bralatix.sdk.TractionId} . Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Latest_SectionId extends Tag {
  public Item_TractionId_Latest_SectionId(Configuration configuration) {
      super(configuration);
  }

  
  /**
   * The section id is written as returned. A null anywhere before getSectionId is caught, logged
   * as a missing object, and leaves the output empty.
   */
  public final void eval ( Scope scope, PrintWriter out ) throws IOException {
    try {
      write_if_not_null ( out, scope.getCurrentItem ().getTractionId ().getLatest ( scope.getContext () ).getSectionId () );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // Unexpected runtime errors are logged and swallowed, and no output is produced.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
  }
}
