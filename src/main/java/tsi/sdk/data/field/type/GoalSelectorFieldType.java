/*
 * A label-name-bucket field type fixed to the "goal" system type and bucket name, with its options
 * supplied by GoalDataProvider.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;

/**
 * A simple pass-through configuration implementation.
 */
public class GoalSelectorFieldType extends AbstractSystemTypeLabelNameBucketLabelFieldType {
    public GoalSelectorFieldType(Configuration config) {
        super(config);
    }

    @Override
    protected DataProvider getDataProvider(Context context, FormDefinition definition, Field field, LabelNameBucket bucket) {
        // The bucket argument is ignored; goals are found by GoalDataProvider's own query.
        return new GoalDataProvider(context, definition, field);
    }

    /**
     * Both bucket accessors are final, so subclasses such as GoalFieldType keep the same bucket
     * type and name for every field.
     */
    @Override
    public final String getLabelNameBucketSystemType(final Field field){
        return "goal";
    }
    
    @Override
    public final String getLabelNameBucketName(final Field field){
        return "goal";
    }

}
