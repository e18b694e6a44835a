/*
 * Offers plain text options for the selected standard. It uses the consequences tied to the
 * initiator type currently chosen in the form, and each consequence string is both the stored
 * value and the displayed text. Only a field bound to the entry field "qm_nc_consequences" gets
 * these values. Any other field, or a form without a resolvable initiator type, shows only the
 * blank option from the base class.
 */
package com.bralatix.tom.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.tom.csvattachmentdata.InitiatorTypeAssociatedTags;
import com.bralatix.tom.csvattachmentdata.Standard;

import java.util.ArrayList;
import java.util.Collections;

import tsi.sdk.data.field.type.SelectFieldType;

public final class StandardAssociatedValueSelectFieldType extends SelectFieldType {

   public StandardAssociatedValueSelectFieldType(Configuration config) {
      super(config);
   }

   private static final class StandardAssociatedValueDataProvider
         extends AbstractStandardEntryAssociatedValueDataProvider {

      private StandardAssociatedValueDataProvider(Context context, FormDefinition definition, Field field) {
         super(context, definition, field);
      }

      @Override
      protected final void addOptions(GetProperty formValues, ArrayList<ViewContent> options, Standard standard) {
         InitiatorTypeAssociatedTags associatedData = getInitiatorTypeAssociatedTags(context, formValues, standard);
         // Null here means no initiator type was read from the form or the standard has no data
         // for it, and the base class already logged the latter case.
         if (associatedData == null)
            return;

         for (String value : getValues(associatedData))
            options.add(SelectFieldType.getStandardViewDataForSelectOption(value, value));
      }

      private final Iterable<String> getValues(InitiatorTypeAssociatedTags associatedData) {
         if (associatedData == null)
            return Collections.emptyList();

         EntryField entryField = field.getEntryField();
         // A field with no entry field binding cannot be matched by name, so it falls through to
         // the empty list.
         if (entryField != null) {
            if ("qm_nc_consequences".equals(entryField.getName()))
               return associatedData.getConsequences();
         }
         return Collections.<String>emptyList();
      }
   }

   @Override
   protected final FieldType.DataProvider getDataProvider(Context context, FormDefinition definition, Field field) {
      return new StandardAssociatedValueDataProvider(context, definition, field);
   }

}
