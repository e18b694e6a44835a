/*
 * Builds the option list for select fields that depend on the standard chosen in the form.
 * getFieldData always starts with an empty option, then resolves the standard from the form value
 * "tom_standard_target" through getStandardEntry and getStandard, and hands it to the subclass's
 * addOptions. The subclass adds the rest of the options. Subclasses that need data for the
 * selected initiator type call getInitiatorTypeAssociatedTags. That method reads the form field
 * named in the form factory configuration, normalises its value and looks it up in the standard.
 */
package com.bralatix.tom.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.tom.TomUtil;
import com.bralatix.tom.csvattachmentdata.InitiatorTypeAssociatedTags;
import com.bralatix.tom.csvattachmentdata.Standard;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.field.type.AbstractDataProvider;
import tsi.sdk.data.field.type.SelectFieldType;

/**
 * Helper class for standards-related data providers.
 */
public abstract class AbstractStandardEntryAssociatedValueDataProvider extends AbstractDataProvider {

   public AbstractStandardEntryAssociatedValueDataProvider(Context context, FormDefinition definition, Field field) {
      super(context, definition, field);
   }

   /**
    * Final, so subclasses can only append options through addOptions and cannot drop the leading
    * empty option.
    */
   @Override
   public final ArrayList<ViewContent> getFieldData(GetProperty formValues) {

      ArrayList<ViewContent> options = new ArrayList<>();
      // The blank option is added before the lookup, so a form with no standard, or one whose
      // entry fails to load, still gets a one-item list.
      options.add(SelectFieldType.getStandardViewDataForSelectOption("", ""));

      Standard standard = getStandard(formValues);
      if (standard != null)
         addOptions(formValues, options, standard);

      return options;
   }

   protected Standard getStandard(GetProperty formValues) {

      Entry standardEntry = getStandardEntry(formValues);
      // A null entry, from an invalid id or a failed load, short-circuits to null, so addOptions
      // is never called with a null standard.
      return standardEntry == null ? null : TomUtil.getStandardManager().getData(standardEntry);
   }

   protected Entry getStandardEntry(GetProperty formValues) {

      long standardEntryFqid = SimpleProperties.loadLong(formValues, "tom_standard_target");
      TractionId standardEntryId = context.getSdkFactory().createTractionId(standardEntryFqid);
      // An invalid id is treated as "no standard selected", and the journal is not queried.
      if (!standardEntryId.isValid())
         return null;

      return loadEntry(standardEntryId);
   }

   /**
    * Loads the Entry that a data provider needs to get data from.
    */
   protected final Entry loadEntry(TractionId entryId) {
      // Uses a clean journal request rather than the default one for the read.
      try {
         return context.getJournal().getEntry(entryId, context.createCleanJournalRequest());
      } catch (AuthenticationException | JournalException ex) {
         // Authentication and journal failures are logged as warnings and turned into null, so a
         // broken or inaccessible standard entry yields only the blank option instead of an error.
         Debug.logWarning(Debug.forms, ex, "Failed to load entry " + entryId);
         return null;
      }
   }

   protected abstract void addOptions(GetProperty formValues, ArrayList<ViewContent> options, Standard standard);

   /**
    * The context parameter is used only to resolve the standard's entry id for the warning
    * message. A null return means either no initiator type could be read from the form or the
    * standard has no data for it.
    */
   protected final InitiatorTypeAssociatedTags getInitiatorTypeAssociatedTags(Context context, GetProperty formValues,
         Standard standard) {
      String initiatorTypeForLookup = getInitiatorTypeValueForAssociatedDataLookup(formValues,
            getInitiatorTypeFormFieldName());
      if (initiatorTypeForLookup == null)
         return null;

      InitiatorTypeAssociatedTags ret = standard.getInitiatorTypeAssociatedTags(initiatorTypeForLookup);
      if (ret == null)
         FieldType.logWarning(definition, field,
               "failed to load associated data for initiator type " + initiatorTypeForLookup + " from "
                     + standard.getEntryId(context));
      return ret;
   }

   public static final String getInitiatorTypeValueForAssociatedDataLookup(GetProperty formValues,
         String initiatorTypeFieldName) {

      // With no configured field name there is nothing to read, so no lookup is made.
      if (StringUtils.isBlank(initiatorTypeFieldName))
         return null;

      String initiatorType = SimpleProperties.loadString(formValues, initiatorTypeFieldName, "").trim();

      if (StringUtils.isBlank(initiatorType))
         return null;

      // Remove quotes
      initiatorType = StringUtils.remove(initiatorType, '"');

      // Ignore leading '+', if any
      initiatorType = StringUtils.removeStart(initiatorType, "+");

      // For example ":topic:Audit" loses its leading colon, becoming "topic:Audit", and the final
      // step below reduces it to "Audit".
      if (initiatorType.startsWith("::")) {
         // "::topic:{name}" - remove the leading colons and the first segment
         initiatorType = initiatorType.substring(2);
         initiatorType = StringUtils.substringAfter(initiatorType, ":");
      } else {
         // "topic:{name}" - remove the leading colon only
         initiatorType = StringUtils.removeStart(initiatorType, ":");
      }

      // keep only what follows the next colon
      initiatorType = StringUtils.substringAfter(initiatorType, ":");

      // StringUtils.substringAfter returns an empty string when no colon is left, so a value such
      // as "Audit" ends as "" rather than null.
      return initiatorType;
   }

   protected final String getInitiatorTypeFormFieldName() {
      // The field name comes from the form factory configuration, not the field itself, so every
      // field on forms from the same factory shares one initiator-type field.
      return SimpleProperties.loadString(definition.getFormFactory().getConfiguration(),
            "initiatortype_field_name");
   }
}
