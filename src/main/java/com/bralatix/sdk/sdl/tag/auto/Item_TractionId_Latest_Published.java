package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <p>
 * Item-scoped tag that returns true if the item&#x27;s {@link com.bralatix.sdk.TractionId} &#x27;latest is published (in other words, if the {@link com.bralatix.sdk.Item} it&#x27;s attached to is published in the Session&#x27;s configuration). Otherwise it returns false. Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Latest_Published extends BooleanTag {
  public Item_TractionId_Latest_Published(Configuration configuration) {
      super(configuration);
  }

  
  /**
   * Published status is checked against the scope's context. If the item, TractionId or latest
   * entry is absent, the warning is logged and the tag is false, meaning not published.
   */
  public final boolean isTrue ( Scope scope ) {
    try {
      return scope.getCurrentItem ().getTractionId ().getLatest ( scope.getContext () ).isPublished ( scope.getContext () );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // Other runtime failures also fall through to false, so this condition never throws into
      // template evaluation.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
    return ( false );
  }
}
