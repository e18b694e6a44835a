/*
 * Template tag that yields the default due date for an approval request on the current entry,
 * computed by AuditUtil. The tag checks three things in order: an entry is in scope, it is of the
 * audit_event class, and it is complete. The first check that fails logs a warning and makes the
 * tag return null instead of a date.
 */
package com.bralatix.audit.sdl.tag;

import com.bralatix.audit.AuditUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.AbstractDateTag;
import com.bralatix.sdk.util.SdkServiceUtil;

public final
class AuditApprovalDefaultDueDate extends AbstractDateTag {

   public
   AuditApprovalDefaultDueDate(Configuration config) {
      super(config);
   }


   @Override
   protected final
   UTCDisplayDate getUTCDisplayDate(Scope scope) {

      final Entry ent = scope.getCurrentEntry();
      if (ent == null) {
         logMissingObjectWarning(scope, Entry.class);
         return null;
      }

      if (!SdkServiceUtil.checkRequiredEntryClass(ent, "audit_event")) {
         logWarning(scope, new IllegalArgumentException(ent.getClass().toString()),
                    ent + " is not an audit");
         return null;
      }

      // An incomplete audit stops here, so AuditUtil is only ever asked about completed audits.
      if (!ent.isComplete()) {
         logWarning(scope, new IllegalArgumentException("The audit " + ent + " is not yet complete."),
                    "Determining the default audit approval due date requires a completed audit");
         return null;
      }

      return AuditUtil.getDefaultApprovalRequestDueDate(ent);
   }


}
