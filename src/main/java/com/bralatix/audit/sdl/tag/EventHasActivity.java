/*
 * Boolean template tag that is true when AuditUtil reports activity for the current entry, treated
 * as an event.
 */
package com.bralatix.audit.sdl.tag;

import com.bralatix.audit.AuditUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final
class EventHasActivity extends BooleanTag {

   public
   EventHasActivity(Configuration config) {
      super(config);
   }


   @Override
   public final
   boolean isTrue(Scope scope) {
      // The entry is passed on as is, with no type or null check here, so any such handling rests
      // with AuditUtil.
      final Entry eventEntry = scope.getCurrentEntry();
      return AuditUtil.eventHasActivity(eventEntry);
   }

}
