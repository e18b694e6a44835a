/*
 * Label field type for entries that ignores the label name bucket it is given and always returns
 * the inherited default data provider.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;

/**
 * Applies the {@link AbstractSystemTypeLabelNameBucketLabelFieldType} to entries
 */
public class EntryLabelFieldType extends AbstractSystemTypeLabelNameBucketLabelFieldType {

	protected DataProvider getDataProvider(Context context, FormDefinition form, Field field, LabelNameBucket lnb) {
		return getDefaultDataProvider(context, form, field);
	}
}
