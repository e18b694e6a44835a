package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

/**
 * <p>
 * Item-scoped tag that outputs the the Project of the {@link com.bralatix.sdk.Item} &#x27;s original {@link com.bralatix.sdk.TractionId} &#x27;s {@link com.bralatix.sdk.Entry} . Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Original_Project extends ProjectTag {
  
  /**
   * Returns null on any failure, after logging, so the ProjectTag base receives null whenever the
   * item, TractionId or original entry is missing.
   */
  @Override protected final Project getProject ( Scope scope ) {
    try {
      return ( scope.getCurrentItem ().getTractionId ().getOriginal ().getProject () );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // Placed after the NullPointerException catch, so only non-null failures get this generic
      // warning.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
    return ( null );
  }
}
