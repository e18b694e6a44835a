/*
 * Single-valued entry field that reports one attribute of the standard clause named by an entry's
 * tom_standard_clause property. Which attribute is reported is fixed at construction from the
 * "clause_property_name" setting. Both getValues and the change comparison go through
 * getStandardClauseValue. That method walks from the entry to its standard entry, then to the
 * parsed standard, then to the clause, and yields null at the first missing link.
 */
package com.bralatix.audit.token;

import com.bralatix.audit.AuditUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.tom.TomUtil;
import com.bralatix.tom.csvattachmentdata.Standard;
import com.bralatix.tom.csvattachmentdata.StandardClause;
import com.bralatix.tom.token.StandardClausePropertyEntryField;
import com.tractionsoftware.commons.util.ObjectsUtil;

/**
 * Exposes a field associated to the tom_standard_clause property
 */
public final
class AuditEntryStandardClauseEntryField extends EntryField {

   private final StandardClausePropertyEntryField.Property prop;


   public
   AuditEntryStandardClauseEntryField(Configuration config)
   {
      super(config);

      // A missing or unrecognised setting falls back to DISPLAY_TEXT, so the field always has an
      // attribute to read.
      this.prop =
         ObjectsUtil.enumFromString(StandardClausePropertyEntryField.Property.class,
                                    SimpleProperties.loadString(getConfiguration(),
                                                                "clause_property_name"),
                                    StandardClausePropertyEntryField.Property.DISPLAY_TEXT);
   }


   /**
    * An entry references at most one clause, so it yields at most one value.
    */
   @Override
   public final
   boolean
   supportsMultipleValues() {
      return false;
   }


   @Override
   public final
   ValueSet<String> getValues(Entry audit) {
      final String value = getStandardClauseValue(audit);
      if (value == null) {
         return emptyValues();
      }
      return createDefaultValueSetForString(value);
   }


   /**
    * Both sides are recomputed in full, so a change of standard, of clause key or of the clause's
    * text all show up as a difference.
    */
   @Override
   protected
   ValueDifferences<String> getSupportedDifferences(Entry newAudit,
                                                    Entry origAudit)
   {
      return getDefaultSupportedDifferences(getValues(newAudit),
                                            getValues(origAudit));
   }


   public final
   String getStandardClauseValue(final Entry audit)
   {
      // Entries of the wrong type yield null, which getValues turns into an empty value set.
      if (!matchesRequiredType(audit)) {
         return null;
      }

      // A new clean journal request is created for each lookup instead of reusing the entry's own
      // request.
      final Entry standardEntry =
         AuditUtil.getStandardEntry(audit, audit.getContext().createCleanJournalRequest());

      if (standardEntry == null) {
         return null;
      }

      final Standard standard =
         TomUtil.getStandardManager().getData(standardEntry);
      if (standard == null) {
         return null;
      }

      // The clause key is read from the entry's own properties. If the standard has no clause with
      // that key, the chain ends in null here.
      final StandardClause clause =
         standard.getClause(SimpleProperties.loadString(audit.getProperties(), "tom_standard_clause"));
      if (clause == null) {
         return null;
      }

      return prop.get(clause);
   }

}
