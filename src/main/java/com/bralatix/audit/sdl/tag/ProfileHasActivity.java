/*
 * Boolean template tag that is true when AuditUtil reports activity for the current entry, passed
 * in as a profile.
 */
package com.bralatix.audit.sdl.tag;

import com.bralatix.audit.AuditUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final
class ProfileHasActivity extends BooleanTag {

   public
   ProfileHasActivity(Configuration config) {
      super(config);
   }


   @Override
   public final
   boolean isTrue(Scope scope) {
      // The entry goes to AuditUtil unchecked, so a missing or mistyped entry is left for
      // AuditUtil to handle.
      final Entry finding = scope.getCurrentEntry();
      return AuditUtil.profileHasActivity(finding);
   }

}
