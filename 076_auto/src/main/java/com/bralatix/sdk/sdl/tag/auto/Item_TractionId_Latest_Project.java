package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

/**
 * <p>
 * Item-scoped tag that outputs the the Project of the {@link com.bralatix.sdk.Item} &#x27;s latest {@link com.bralatix.sdk.TractionId} &#x27;s {@link com.bralatix.sdk.Entry} . Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Latest_Project extends ProjectTag {
  
  /**
   * Returns null on any failure, whether a null along the chain or another runtime error. The
   * ProjectTag base receives null in that case, after the failure has been logged.
   */
  @Override protected final Project getProject ( Scope scope ) {
    try {
      return ( scope.getCurrentItem ().getTractionId ().getLatest ( scope.getContext () ).getProject () );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // Must stay after the NullPointerException catch. Nulls get the missing-object warning, and
      // everything else gets this generic one.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
    return ( null );
  }
}
