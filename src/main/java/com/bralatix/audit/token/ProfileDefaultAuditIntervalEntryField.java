/*
 * Reads a profile's default interval amount and unit code and turns them into one localized
 * message from the "@tom" bundle. A singular or plural message key is chosen according to the
 * amount. Change detection recomputes the description for both entries.
 */
package com.bralatix.audit.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.token.EntryField;

import org.apache.commons.lang3.StringUtils;

/**
 * Exposes a localized description of an audit profile's default audit interval
 */
public final
class ProfileDefaultAuditIntervalEntryField extends EntryField {

   public
   ProfileDefaultAuditIntervalEntryField(Configuration config)
   {
      super(config);
   }


   @Override
   public final
   ValueSet<String> getValues(Entry profileEntry) {
      if (!matchesRequiredType(profileEntry)) {
         return emptyValues();
      }

      GetProperty props = profileEntry.getProperties();
      // A missing amount reads as -1, so a missing, zero or negative amount yields no value.
      int amount = props.getIntProperty("audit_profile_default_interval_amount", -1);
      if (amount <= 0) {
         return emptyValues();
      }

      // The units are trimmed and a null becomes empty, so only exactly "d", "w", "m" or "y"
      // produce a description. For example, amount 1 with "w" uses the key ending "_single_w" with
      // no argument, while amount 3 with " m " uses the key ending "_multiple_m" with the argument
      // "3".
      String units = StringUtils.trimToEmpty(props.getProperty("audit_profile_default_interval_units"));
      switch (units) {
         case "d":
         case "w":
         case "m":
         case "y":
            final String desc;
            if (amount == 1) {
               desc = i18n.msg("@tom", "audit_profile_default_interval_description_single_" + units);
            }
            else {
               desc =
                  i18n.msg("@tom",
                           "audit_profile_default_interval_description_multiple_" + units,
                           String.valueOf(amount));
            }
            return createDefaultValueSetForString(desc);

         default:
            return emptyValues();
      }
   }


   /**
    * Both descriptions are rebuilt in full, so a change in either amount or units that alters the
    * text registers as a difference.
    */
   @Override
   protected
   ValueDifferences<String> getSupportedDifferences(Entry newAudit,
                                                    Entry origAudit)
   {
      return getDefaultSupportedDifferences(getValues(newAudit),
                                            getValues(origAudit));
   }

}
