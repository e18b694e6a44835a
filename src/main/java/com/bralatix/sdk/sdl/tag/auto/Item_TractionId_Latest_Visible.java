package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <p>
 * Item-scoped tag that returns true if the item&#x27;s {@link com.bralatix.sdk.TractionId} &#x27;latest entry is visible (in other words, if the {@link com.bralatix.sdk.Item} it&#x27;s attached to is visible in the Session&#x27;s configuration). Otherwise it returns false. Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Latest_Visible extends BooleanTag {
  public Item_TractionId_Latest_Visible(Configuration configuration) {
      super(configuration);
  }

  
  /**
   * Any failure gives false, meaning not visible. A missing item, TractionId or latest entry
   * therefore hides content guarded by this tag, after the warning is logged.
   */
  public final boolean isTrue ( Scope scope ) {
    try {
      return scope.getCurrentItem ().getTractionId ().getLatest ( scope.getContext () ).isVisible ( scope.getContext () );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // Runtime errors other than nulls are logged with a generic message and also yield false.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
    return ( false );
  }
}
