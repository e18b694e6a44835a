package tsi.sdk.data.field.type;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;

/**
 * A field type backed by the system label type <code>goal</code> 
 * that lists the goals found by the {@link GoalDataProvider}
 * 
 * @see GoalDataProvider
 */
public class GoalSelectorFieldType extends AbstractSystemTypeLabelNameBucketLabelFieldType {

	@Override
	protected DataProvider getDataProvider(Context context, FormDefinition definition, Field field,	LabelNameBucket labelNameBucket) {
		return new GoalDataProvider(context, definition, field);
	}

	/**
	 * The system type and bucket name are fixed to "goal" whatever the field configuration says.
	 */
	@Override
    public final String getLabelNameBucketSystemType(final Field field) {
		return "goal";
	}

	@Override
	public final String getLabelNameBucketName(final Field field) {
		return "goal";
	}

}
