/*
 * Fills a select field with the template entries for the type chosen on the IP or innovation setup
 * form. The provider picks the entry class and the type field from the form factory name, asks
 * IOIPUtil for templates of that class and type, and makes each template an option whose value is
 * its fqid and whose label is its title HTML. IPSetupSource reads that fqid back as the chosen
 * template and clears this field when the type changes.
 */
package com.bralatix.cisystem.data.field.type;

import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.cisystem.data.IPSetupSource;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;

import tsi.sdk.data.field.type.AbstractDataProvider;
import tsi.sdk.data.field.type.SelectFieldType;

/**
 * A select field where the values are IP form templates.
 *
 */
public final class IPFormTemplateEntrySelectFieldType extends SelectFieldType {

   /**
    * @param config the field type's configuration
    */
   public IPFormTemplateEntrySelectFieldType(final Configuration config) {
      super(config);
   }

   @Override
   protected FieldType.DataProvider getDataProvider(Context ctx,
                                                    FormDefinition formDefinition,
                                                    Field field) {
      return new IPFormTemplateEntriesDataProvider(ctx, formDefinition, field);
   }

   private static final class IPFormTemplateEntriesDataProvider
      extends AbstractDataProvider {

      private IPFormTemplateEntriesDataProvider(Context ctx,
                                                FormDefinition formDefinition,
                                                Field field) {
         super(ctx, formDefinition, field);
      }

      @Override
      public ArrayList<ViewContent> getFieldData(final GetProperty formValues) {
         EntryIterator templEntries = getTemplateEntries(formValues);

         ArrayList<ViewContent> ts = new ArrayList<ViewContent>();
         // A blank first option, so that no template is selected at first or after the type
         // changes.
         ts.add(SelectFieldType.getStandardViewDataForSelectOption("", ""));

         while (templEntries.hasNext()) {
            Entry templEntry = templEntries.next();
            TractionId templId = templEntry.getTractionId();
            // The fqid is written as a decimal string; IPSetupSource reads it back with loadLong.
            ts.add(SelectFieldType.getStandardViewDataForSelectOption(String.valueOf(templId.getFqid()),
                                                                      templEntry.getTitleHtmlText()));
         }

         return ts;
      }

      private EntryIterator getTemplateEntries(GetProperty formValues) {
         EntryClass ipEntryClass;
         String formFactoryFieldName;
         // The same two factory names IPSetupSource switches on; each picks an entry class and the
         // setup field that holds the current type.
         switch (definition.getFormFactory().getName()) {
         case "ip_setup":
            ipEntryClass = IOIPUtil.getIPEntryClass();
            formFactoryFieldName = IPSetupSource.FORM_FIELD_NAME_SETUP_IP_TYPE;
            break;
         case "ci_innovation_setup":
            ipEntryClass = IOIPUtil.getInnovationEntryClass();
            formFactoryFieldName = IPSetupSource.FORM_FIELD_NAME_SETUP_INNOVATION_TYPE;
            break;
         // An unrecognized form is logged and gives an empty iterator, so the select shows only
         // the blank option.
         default:
            Debug.logError(new ConfigurationException(String.valueOf(definition.getFormFactory()) + " is not an IP setup form."),
               "Can't use IPFormTemplateEntrySelectFieldType with an unrecognized form.");
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
         }

         // The type comes from the submitted form values, so the list follows the type the user
         // has just picked.
         return IOIPUtil.getIPTemplates(context,
            ipEntryClass,
            SimpleProperties.loadString(formValues, formFactoryFieldName));
      }

   }

}
