/*
 * Supplies the clause choices for a select field from the standard of the audit profile picked on
 * the same form. getDataProvider gives each call a new provider bound to the context, form
 * definition and field. The provider's getStandard reads the "audit_profile" values of the
 * submitted form and resolves them to label names within the form's project. It then loads the
 * entry behind the first label and asks TomUtil for that entry's standard.
 */
package com.bralatix.audit.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.tom.TomUtil;
import com.bralatix.tom.csvattachmentdata.Standard;
import com.bralatix.tom.data.field.type.StandardClauseSelectFieldType;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.List;

import tsi.sdk.data.entry.EntryFormUtil;
import tsi.sdk.data.field.type.SelectFieldType;

public final
class FindingStandardClauseSelectFieldType extends SelectFieldType {

   // Resolves the standard through the audit profile selected on the form
   private static final
   class AuditProfileStandardClauseDataProvider
   extends StandardClauseSelectFieldType.StandardClauseDataProvider {

      private
      AuditProfileStandardClauseDataProvider(Context  context,
                                             FormDefinition definition,
                                             Field    field)
      {
         super(context, definition, field);
      }


      /**
       * Returns null when no profile is selected or the first profile's entry cannot be loaded, so
       * in those cases no standard is offered. When several profiles are selected, only the first
       * one counts.
       */
      @Override
      protected final
      Standard getStandard(final GetProperty formValues) {

         // The project is taken from the form values, with null passed as the fallback, so the
         // lookup is scoped to whatever project the form belongs to.
         final List<? extends LabelName> profileLabelNames =
            definition.getLabelNameBucketForField("audit_profile")
                      .loadFromFormField(context,
                                         formValues.getNamespace("audit_profile"),
                                         EntryFormUtil.getProject(formValues, null));

         if (CollectionsUtil.isNullOrEmpty(profileLabelNames)) {
            return null;
         }

         // loadEntry comes from the inherited provider and is given the first label's traction id.
         final Entry profileEntry = loadEntry(profileLabelNames.getFirst().getTractionId());
         if (profileEntry == null) {
            return null;
         }

         return TomUtil.getStandard(profileEntry);
      }

   }


   public
   FindingStandardClauseSelectFieldType(Configuration config) {
      super(config);
   }


   /**
    * A fresh provider is built on every call, so nothing resolved for one form carries over to
    * another.
    */
   @Override
   protected final
   FieldType.DataProvider
   getDataProvider(Context context, FormDefinition definition, Field field)
   {
      return new AuditProfileStandardClauseDataProvider(context, definition,
                                                        field);
   }

}
