/*
 * Supplies a select field whose options are the audit profiles of a process. getDataProvider hands
 * out a ProcessProfilesDataProvider, which finds the process from the form definition's
 * properties, asks AuditUtil for that process's profile entries and turns each entry into one
 * option after a leading blank option. Each option stores the entry's fqid as a decimal string and
 * shows the entry's title HTML.
 */
package com.bralatix.tom.data.field.type;

import com.bralatix.audit.AuditUtil;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetProperty;

import java.util.ArrayList;

import tsi.sdk.data.field.type.AbstractDataProvider;
import tsi.sdk.data.field.type.SelectFieldType;

public final class ProcessAuditProfileEntrySelectFieldType extends SelectFieldType {

   private static final class ProcessProfilesDataProvider extends AbstractDataProvider {

      private ProcessProfilesDataProvider(Context context, FormDefinition definition, Field field) {
         super(context, definition, field);
      }

      @Override
      public final ArrayList<ViewContent> getFieldData(GetProperty formValues) {

         EntryIterator entries = getProcessProfiles(formValues);
         ArrayList<ViewContent> options = new ArrayList<>();

         // add blank option
         options.add(SelectFieldType.getStandardViewDataForSelectOption("", ""));

         // When the process has no profiles the loop does not run, so the list holds only the
         // blank option.
         while (entries.hasNext()) {
            Entry entry = entries.next();
            TractionId id = entry.getTractionId();
            options.add(SelectFieldType.getStandardViewDataForSelectOption(String.valueOf(id.getFqid()),
                  entry.getTitleHtmlText()));
         }
         return options;
      }

      private final EntryIterator getProcessProfiles(GetProperty formValues) {

         // The lookup uses a fresh clean journal request from the context; formValues is passed in
         // but not read here.
         return AuditUtil.getProcessProfiles(getProcess(), context.createCleanJournalRequest());
      }

      private final Entry getProcess() {

         // The process comes from the form definition's properties, not from the submitted form
         // values, so formValues is not used in this lookup.
         return AuditUtil.getProcessFromEventSetupFormPropertiesX(context, definition.getFormProperties());
      }
   }

   public ProcessAuditProfileEntrySelectFieldType(Configuration config) {
      super(config);
   }

   @Override
   protected final FieldType.DataProvider getDataProvider(Context context, FormDefinition definition, Field field) {

      // Each call builds a new provider bound to the given context, definition and field.
      return new ProcessProfilesDataProvider(context, definition, field);
   }
}
