package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <p>
 * Item-scoped tag that returns true if the item&#x27;s {@link com.bralatix.sdk.TractionId} &#x27;original entry is not current (in other words, if the {@link com.bralatix.sdk.Item} it&#x27;s attached to is historic in the Session&#x27;s configuration). Otherwise it returns false. Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Original_Historic extends BooleanTag {
  public Item_TractionId_Original_Historic(Configuration configuration) {
      super(configuration);
  }

  
  /**
   * Historic status of the original entry, using the scope's context. A null item, TractionId or
   * original is logged, and the tag is false, meaning not historic.
   */
  public final boolean isTrue ( Scope scope ) {
    try {
      return scope.getCurrentItem ().getTractionId ().getOriginal ().isHistoric ( scope.getContext () );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // Other runtime failures are logged and fall through to false.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
    return ( false );
  }
}
