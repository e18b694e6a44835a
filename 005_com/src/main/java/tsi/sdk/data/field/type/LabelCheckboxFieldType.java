/*
 * Label field type whose label name bucket holds only two labels, the configured true and false
 * values. getLabelNameBucket reads both from the field configuration and cleans them with
 * CustomListLabelNameBucketLabelFieldType.stripPlusQuotesAndSpaces. It then builds a list bucket
 * named after the field.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.ArrayList;
import java.util.List;

import tsi.sdk.data.LabelNameBucket_;

/**
 * A label type using a checkbox with two possible values mapped to two custom labels.
 */
public class LabelCheckboxFieldType extends AbstractLabelNameBucketLabelFieldType {

	/**
	 * Defaults to 't' when truevalue is not configured, and getFalseValue likewise defaults to
	 * 'f', so an unconfigured field gets the list ['t', 'f'].
	 */
	public static final String getTrueValue(final Field field) {
		return SimpleProperties.loadString(field.getConfiguration(), "truevalue", "t");
	}
	public static final String getFalseValue(final Field field) {
		return SimpleProperties.loadString(field.getConfiguration(), "falsevalue", "f");
	}

	@Override
	protected final LabelNameBucket getLabelNameBucket(
			final Context context, final FormDefinition definition, final Field field) {
		return getLabelNameBucket(context, field);
	}

	private final LabelNameBucket getLabelNameBucket(final Context context, final Field field) {
		final List<String> list = new ArrayList<String>();
		list.add(getTrueValue(field));
		// Added after the true value, so the bucket's list is always ordered true first, then
		// false.
		list.add(getFalseValue(field));
		CustomListLabelNameBucketLabelFieldType.stripPlusQuotesAndSpaces(list);
		return LabelNameBucket_.createListInstance(field.getName(), field.getDisplayName(), list, null);
	}
}
