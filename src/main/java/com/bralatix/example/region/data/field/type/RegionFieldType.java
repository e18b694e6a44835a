/*
 * Builds the option list for a select form field from a label name bucket. The field type hands
 * each request's context, form definition, field and bucket to a new nested data provider. The
 * provider starts the list with a blank option, resolves the project from the submitted form
 * values, and adds one option per label name the bucket offers for that project. Without a
 * project, only the blank option is returned.
 */
package com.bralatix.example.region.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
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

/**
 * An example of using the SDK's label name bucket label select field type (via {@link LabelNameBucketLabelSelectFieldType})
 * whose options are the label names of the field's bucket for the selected project.
 */
public final class RegionFieldType extends LabelNameBucketLabelSelectFieldType {

	public RegionFieldType(final Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final FieldType.DataProvider getDataProvider( final Context context, final FormDefinition fd, final Field field, final LabelNameBucket buck ) {
		// A fresh provider is built per call, so no per-request state is shared between calls.
		return new RegionDataProvider(context,fd,field,buck);
	}
	

	private final static class RegionDataProvider extends AbstractDataProvider {
		
		/**
		 * Set once in the constructor; the only source of option label names.
		 */
		private final LabelNameBucket regionBucket;

		private RegionDataProvider( final Context ctx, final FormDefinition fd, final Field field, final LabelNameBucket buck ) {
			super(ctx,fd,field);
			this.regionBucket = buck;
		}

		@Override
		public final ArrayList<ViewContent> getFieldData( final GetProperty formValues ) {
			final ArrayList<ViewContent> results = new ArrayList<ViewContent>();
			
			// leading empty option
			results.add(SelectFieldType.getStandardViewDataForSelectOption("",""));
			
			final Project proj = getProject(context, formValues);
			// A null project skips the lookup, leaving just the blank entry.
			if ( proj!=null ) {
				// Created once and reused for every option built in the loop below.
				final JournalRequest jr = context.createCleanJournalRequest();
				
				// Options are appended in iterator order after the blank entry.
				final LabelNameIterator availableLabelNames = regionBucket.getLabelNamesForFormFieldOptions( context, proj );
				while ( availableLabelNames.hasNext() ) {
					final LabelName ln = availableLabelNames.next();
					results.add( AbstractLabelNameBucketLabelFieldType.getStandardViewDataForLabelNameSelectOption((CJournalRequest) jr,regionBucket,ln) );
				}
			}
			// For example, a bucket yielding three label names produces four entries.
			return results;
		}

	}

}
