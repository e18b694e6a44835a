/*
 * Offers a select list of IO priority numbers for one priority field. The field id is taken from
 * the numeric suffix of the field name, after the last underscore; getDataProvider parses it and
 * builds a provider holding it. The provider builds the options each time field data is requested:
 * a blank option, then the numbers from 1 up to the maximum IOIPUtil reports for that field id.
 */
package com.bralatix.cisystem.data.field.type;

import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Iterator;

import tsi.sdk.data.field.type.AbstractDataProvider;
import tsi.sdk.data.field.type.SelectFieldType;

/**
 * A select field where the values are IO priorities.
 *
 */
public final class IOPrioritySelectFieldType extends SelectFieldType {

   /**
    * @param config the field type's configuration
    */
   public IOPrioritySelectFieldType(final Configuration config) {
      super(config);
   }

   @SuppressWarnings("boxing")
   @Override
   protected FieldType.DataProvider getDataProvider(final Context ctx,
                                                    final FormDefinition formDefinition,
                                                    final Field field) {
      String fieldName = field.getName();
      // Examples: "io_priority_3" gives suffix "3"; "priority_" has nothing after the underscore
      // and "priority" has none at all, so both return null.
      int fieldStart = fieldName.lastIndexOf('_');

      // Without a suffix after the last underscore, there is no provider.
      if ((fieldStart != -1) && ((fieldStart + 1) < fieldName.length())) {

         // A suffix that is not a number converts to the fallback 0, and only a result above 0
         // gets a provider.
         int priority = NativeTypeConversion.stringToInt(fieldName.substring(fieldStart + 1), 0);
         if (priority > 0) {
            return new IPFormTemplateEntriesDataProvider(ctx, formDefinition, field, priority);
         }
         else {
            return null;
         }

      }
      else {
         return null;
      }
   }

   private static final class IPFormTemplateEntriesDataProvider
      extends AbstractDataProvider {

      private final int priorityFieldId;

      public IPFormTemplateEntriesDataProvider(final Context ctx,
                                               final FormDefinition formDefinition,
                                               final Field field,
                                               final int priorityFieldId) {
         super(ctx, formDefinition, field);
         this.priorityFieldId = priorityFieldId;
      }

      @Override
      public ArrayList<ViewContent> getFieldData(final GetProperty formValues) {
         // Build the range of priorities.
         Iterator<Integer> priorities = CollectionsUtil.intRangeIterator
            (1, IOIPUtil.getIOPriorityFieldMaxValue(context, priorityFieldId));

         ArrayList<ViewContent> ps = new ArrayList<ViewContent>();
         // The blank first option lets the priority stay unset.
         ps.add(SelectFieldType.getStandardViewDataForSelectOption("", ""));

         while (priorities.hasNext()) {
            String priority = priorities.next().toString();
            ps.add(SelectFieldType.getStandardViewDataForSelectOption(priority, priority));
         }

         return ps;
      }

   }

}
