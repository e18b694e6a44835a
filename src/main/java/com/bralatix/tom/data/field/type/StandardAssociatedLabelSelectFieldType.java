/*
 * Offers topic labels from a label bucket, based on the standard selected in the form. When this
 * field is itself the configured initiator-type field, it lists every initiator type the standard
 * defines. Otherwise it lists the issue, control or correction types tied to the currently
 * selected initiator type. The bucket's name chooses which of those three sets is used. Each raw
 * string gets the bucket's "prefix" configuration value prepended and is turned into a LabelName,
 * and names that cannot be built are logged and dropped.
 */
package com.bralatix.tom.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.tom.csvattachmentdata.InitiatorTypeAssociatedTags;
import com.bralatix.tom.csvattachmentdata.Standard;

import core.traction.journal.atom.IllegalLabelNameException;
import core.traction.journal.atom.NoProjectLabelName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import tsi.sdk.data.field.type.AbstractLabelNameBucketLabelFieldType;
import tsi.sdk.data.field.type.LabelNameBucketLabelSelectFieldType;

/**
 * Offers a list of nc associated labels - i.e. issue, control, or correction type - depending on the selected
 * initiator type. The list of initiator types can be displayed as well.
 */
public final class StandardAssociatedLabelSelectFieldType extends LabelNameBucketLabelSelectFieldType {

   public StandardAssociatedLabelSelectFieldType(Configuration config) {
      super(config);
   }

   private static final class StandardInitiatorTypeAssociatedValueDataProvider
         extends AbstractStandardEntryAssociatedValueDataProvider {

      /**
       * Supplies both the prefix for building label names and the name that selects which
       * associated set to offer.
       */
      private final LabelNameBucket bucket;

      private StandardInitiatorTypeAssociatedValueDataProvider(Context context, FormDefinition definition, Field field,
            LabelNameBucket bucket) {
         super(context, definition, field);

         this.bucket = bucket;
      }

      @Override
      protected final void addOptions(GetProperty formValues, ArrayList<ViewContent> options, Standard standard) {
         // The comparison lets one field type serve both the initiator-type selector and the
         // fields that depend on it.
         if (Objects.equals(field.getName(), getInitiatorTypeFormFieldName()))
            addOptionsForInitiatorTypes(options, standard);
         else
            addOptionsForInitiatorTypeAssociatedTags(formValues, options, standard);

      }

      private final void addOptionsForInitiatorTypes(ArrayList<ViewContent> options, Standard standard) {

         // The keys of the standard's initiator-type map are the raw initiator type names, so they
         // go through the same prefixing as the associated tags.
         for (LabelName initiatorTypeLabelName : getValues(standard.getAllInitiatorTypeAssociatedTags().keySet()))
            options.add(AbstractLabelNameBucketLabelFieldType.getStandardViewDataForLabelNameSelectOption(
                  context.getDefaultJournalRequest(), bucket, initiatorTypeLabelName));

      }

      private final void addOptionsForInitiatorTypeAssociatedTags(GetProperty formValues,
            ArrayList<ViewContent> options, Standard standard) {

         InitiatorTypeAssociatedTags associatedData = getInitiatorTypeAssociatedTags(context, formValues, standard);

         // No initiator type chosen, or none known to the standard, leaves just the blank option.
         if (associatedData == null)
            return;

         for (LabelName labelName : getLabelNamesForOptions(associatedData))
            options.add(AbstractLabelNameBucketLabelFieldType.getStandardViewDataForLabelNameSelectOption(
                  context.getDefaultJournalRequest(), bucket, labelName));
      }

      private final Iterable<LabelName> getLabelNamesForOptions(InitiatorTypeAssociatedTags associatedData) {
         return getValues(getRawValues(associatedData));
      }

      private final Iterable<LabelName> getValues(Set<String> rawValues) {
         // The prefix is read once per call, while the returned Iterable builds a fresh stream
         // over rawValues each time it is iterated.
         String prefix = bucket.getConfiguration().getProperty("prefix");
         // For example, with prefix "nc_" the raw value "Audit" becomes "nc_Audit" before
         // conversion. Nulls from failed conversions are filtered out, so the iterator only yields
         // valid names.
         return () -> rawValues.stream().map(rawValue -> prefix + rawValue)
               .map(valueWithPrefix -> createLabelName(valueWithPrefix, prefix)).filter(Objects::nonNull).iterator();
      }

      private final LabelName createLabelName(String rawName, String prefix) {
         try {
            // The prefix is passed again so the display name omits it, and the label is always
            // created as a topic.
            return NoProjectLabelName.createInstanceWithOmittedPrefixForDisplayName(rawName, LabelType.TOPIC, true, true,
                  null, null, prefix);
         } catch (IllegalLabelNameException e) {
            Debug.logError(e, "Failed to create a LabelName");
            // Returning null here is what the filter in getValues relies on to skip a bad value
            // without aborting the whole list.
            return null;
         }
      }

      private final Set<String> getRawValues(InitiatorTypeAssociatedTags associatedData) {
         if (associatedData == null)
            return Collections.emptySet();
         Set<String> rawValues;
         // A bucket name outside the three known cases yields an empty set, so such a field offers
         // only the blank option.
         switch (bucket.getName()) {
            case "qm_nc_issuetype":
               rawValues = associatedData.getIssueTypes();
               break;
            case "qm_nc_controltype":
               rawValues = associatedData.getControlTypes();
               break;
            case "qm_nc_correctiontype":
               rawValues = associatedData.getCorrectionTypes();
               break;
            default:
               rawValues = Collections.emptySet();
         }
         return rawValues;
      }
   }

   @Override
   protected FieldType.DataProvider getDataProvider(Context context, FormDefinition definition, Field field,
         LabelNameBucket bucket) {
      return new StandardInitiatorTypeAssociatedValueDataProvider(context, definition, field, bucket);
   }

}
