/*
 * Offers every clause of the selected standard as a grouped select option. The clause id is the
 * stored value, and the clause's display text is shown under its group's display text. Options
 * follow the order returned by getAllClauseGroups and then by each group's getClauses, after the
 * blank option added by the base class.
 */
package com.bralatix.tom.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.tom.csvattachmentdata.Standard;
import com.bralatix.tom.csvattachmentdata.StandardClause;
import com.bralatix.tom.csvattachmentdata.StandardClauseGroup;

import java.util.ArrayList;

import tsi.sdk.data.field.type.SelectFieldType;

public final class StandardClauseSelectFieldType extends SelectFieldType {

   public StandardClauseSelectFieldType(Configuration config) {
      super(config);
   }

   /**
    * Unlike the other providers here, it is public and static, so it can be created outside this
    * field type.
    */
   public static class StandardClauseDataProvider extends AbstractStandardEntryAssociatedValueDataProvider {

      public StandardClauseDataProvider(Context context, FormDefinition definition, Field field) {
         super(context, definition, field);
      }

      @Override
      protected final void addOptions(GetProperty formValues, ArrayList<ViewContent> options, Standard standard) {

         // Unlike the other providers here, this one does not use the initiator type, so the list
         // depends only on the selected standard.
         for (StandardClauseGroup group : standard.getAllClauseGroups()) {

            // The group label is read once per group and repeated on each of its clauses, which is
            // how the grouped option ties a clause to its heading.
            String groupLabel = group.getDisplayText();
            for (StandardClause clause : group.getClauses())
               options.add(SelectFieldType.getStandardViewDataForGroupedSelectOption(clause.getId(), groupLabel,
                     clause.getDisplayText()));
         }
      }
   }

   @Override
   protected final FieldType.DataProvider getDataProvider(Context context, FormDefinition definition, Field field) {
      // A new provider is created on each call.
      return new StandardClauseDataProvider(context, definition, field);
   }

}
