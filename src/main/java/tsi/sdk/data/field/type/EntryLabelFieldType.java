package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;

/**
 * A convenient special case for label fields with a host system type and a host
 * label name (New, Wanted, Scheduled, etc...)
 */
public class EntryLabelFieldType extends AbstractSystemTypeLabelNameBucketLabelFieldType {

    public EntryLabelFieldType(Configuration config) {
        super(config);
    }

    @Override
    protected DataProvider getDataProvider(Context context, FormDefinition definition, Field field, LabelNameBucket bucket) {
        // The label-name bucket is ignored; the default provider is used for every bucket.
        return getDefaultDataProvider(context, definition, field);
    }
}
