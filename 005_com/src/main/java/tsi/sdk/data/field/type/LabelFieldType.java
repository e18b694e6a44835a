package tsi.sdk.data.field.type;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;

/**
 * Applies the {@link LabelNameBucketLabelSelectFieldType} to labels, but to
 * generate a simple select no DBP is provided.
 */
public class LabelFieldType extends LabelNameBucketLabelSelectFieldType {

	/**
	 * Returning null registers no data provider, leaving a plain select.
	 */
	protected DataProvider getDataProvider(final Context context, final FormDefinition form,
			final Field field, final LabelNameBucket lnb) {
		return null; // null out the default DBP
	}

	@Override
	protected LabelNameBucket getDefaultLabelNameBucket(final Field field) {
		// Without a configured bucket, the "tags" bucket from the server data factory is used.
		return ServerConfiguration.getInstance().getDataFactory().getLabelNameBucket("tags");
	}
}
