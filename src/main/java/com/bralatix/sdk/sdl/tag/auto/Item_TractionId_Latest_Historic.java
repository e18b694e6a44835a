package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <p>
 * Item-scoped tag that returns true if the item&#x27;s {@link com.bralatix.sdk.TractionId} &#x27;latest entry is not current (in other words, if the {@link com.bralatix.sdk.Item} it&#x27;s attached to is historic in the Session&#x27;s configuration). Otherwise it returns false. Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Latest_Historic extends BooleanTag {
  public Item_TractionId_Latest_Historic(Configuration configuration) {
      super(configuration);
  }

  
  /**
   * Evaluates historic status against the scope's context. Any failure, whether a missing object
   * or a runtime error, is logged and treated as false, meaning not historic.
   */
  public final boolean isTrue ( Scope scope ) {
    try {
      return scope.getCurrentItem ().getTractionId ().getLatest ( scope.getContext () ).isHistoric ( scope.getContext () );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // The general RuntimeException catch comes after the NullPointerException catch, so nulls
      // get the more specific missing-object warning.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
    return ( false );
  }
}
