/*
 * Provides a select field whose options are the labels of a label bucket, for the project the form
 * resolves to. RegionFieldType hands its parent bucket to a private RegionDataProvider. That
 * provider builds a fresh option list each time getFieldData is called: a blank entry first, then
 * one entry per label name the bucket yields for the project.
 */
package com.bralatix.example.region.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.props.GetProperty;

import java.util.ArrayList;

import tsi.sdk.data.field.type.AbstractDataProvider;
import tsi.sdk.data.field.type.AbstractLabelNameBucketLabelFieldType;
import tsi.sdk.data.field.type.LabelNameBucketLabelSelectFieldType;
import tsi.sdk.data.field.type.SelectFieldType;

public final class RegionFieldType extends LabelNameBucketLabelSelectFieldType {
  @Override
  protected final FieldType.DataProvider getDataProvider(Context context, FormDefinition definition, Field field, LabelNameBucket parentLabelNameBucket) {
    // The parent bucket given here becomes the provider's regionBucket, the only source of option
    // labels.
    return new RegionDataProvider(context, definition, field, parentLabelNameBucket);
  }

  private static final class RegionDataProvider extends AbstractDataProvider {
    private final LabelNameBucket regionBucket;

    private RegionDataProvider(Context context, FormDefinition definition, Field field, LabelNameBucket regionBucket) {
      super(context, definition, field);
      this.regionBucket = regionBucket;
    }

    @Override
    public final ArrayList<ViewContent> getFieldData(GetProperty formValues) {
      final ArrayList<ViewContent> results = new ArrayList<ViewContent>();

      // The empty value and label make the first option blank, so even without a project the list
      // holds one entry.
      results.add(SelectFieldType.getStandardViewDataForSelectOption("", ""));

      final Project project = getProject(context, formValues);
      // When no project can be resolved from the form values, only the blank option is returned.
      if (project != null) {
        // One request is created before the loop and shared by every option built from it.
        final JournalRequest request = context.createCleanJournalRequest();

        // Options follow the order in which the bucket's iterator returns the label names for this
        // project.
        for (LabelNameIterator iter = regionBucket.getLabelNamesForFormFieldOptions(context, project); iter.hasNext();) {
          results.add(AbstractLabelNameBucketLabelFieldType.getStandardViewDataForLabelNameSelectOption((CJournalRequest) request, regionBucket, (LabelName) iter.next()));
        }
      }

      return results;
    }
  }
}
