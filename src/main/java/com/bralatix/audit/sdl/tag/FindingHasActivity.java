/*
 * Boolean template tag that is true when AuditUtil reports activity for the current entry, treated
 * as a finding.
 */
package com.bralatix.audit.sdl.tag;

import com.bralatix.audit.AuditUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final
class FindingHasActivity extends BooleanTag {

   public
   FindingHasActivity(Configuration config) {
      super(config);
   }


   @Override
   public final
   boolean isTrue(Scope scope) {
      // The entry is passed on unchecked, so a missing or mistyped entry is left for AuditUtil to
      // handle.
      final Entry findingEntry = scope.getCurrentEntry();
      return AuditUtil.findingHasActivity(findingEntry);
   }

}
