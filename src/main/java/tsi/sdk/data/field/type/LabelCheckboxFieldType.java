package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.ArrayList;
import java.util.List;

import tsi.sdk.data.LabelNameBucket_;

/**
 * A checkbox label field type whose two values are collected as entry labels.
 *
 * The true value is configured via the truevalue property, while the false value is configured via the falsevalue property.
 */
public class LabelCheckboxFieldType extends AbstractLabelNameBucketLabelFieldType {
    /**
     * When truevalue or falsevalue is not configured, the defaults "t" and "f" apply.
     */
    public static final String getTrueValue(final Field field) {
        return SimpleProperties.loadString(field.getConfiguration(),
                                           "truevalue",
                                           "t");
    }

    public static final String getFalseValue(final Field field) {
        return SimpleProperties.loadString(field.getConfiguration(),
                                           "falsevalue",
                                           "f");
    }

    public LabelCheckboxFieldType(final Configuration config) {
        super(config);
    }

    /**
     * The form is not consulted; the bucket depends only on the field.
     */
    @Override
    protected final LabelNameBucket getLabelNameBucket(final Context context,
                                                       @SuppressWarnings("unused") final FormDefinition form,
                                                       final Field field) {
        return getLabelNameBucket(context, field);
    }

    /**
     * Return a LabelNameBucket that has two possible values: one for true, and one for false.
     *
     * @return A LabelNameBucket to use as the field.
     */
    private final LabelNameBucket getLabelNameBucket(final Context context,
                                                     final Field field) {
        // The list holds the true value first and the false value second. If both properties are
        // configured to the same value, it holds that value twice.
        final List<String> values = new ArrayList<>();
        values.add(getTrueValue(field));
        values.add(getFalseValue(field));

        // Strip any quotes and spaces from the ends of the values.
        CustomListLabelNameBucketLabelFieldType.stripPlusQuotesAndSpaces(values);

        // The bucket takes the field's own name and display name, so each checkbox field gets its
        // own two-value list with no owner.
        return LabelNameBucket_.createListInstance(field.getName(), // name
                                                   field.getDisplayName(), // displayName
                                                   values, // values
                                                   null); // ownerId
    }
}
