/*
 * Boolean template tag that is true when AuditUtil reports that the current entry, taken as a
 * profile, is recurring.
 */
package com.bralatix.audit.sdl.tag;

import com.bralatix.audit.AuditUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final
class ProfileRecurring extends BooleanTag {

   public
   ProfileRecurring(Configuration config) {
      super(config);
   }


   @Override
   public final
   boolean isTrue(Scope scope) {
      // No type check is made here; the entry is handed straight to AuditUtil.
      final Entry profile = scope.getCurrentEntry();
      return AuditUtil.profileIsRecurring(profile);
   }

}
