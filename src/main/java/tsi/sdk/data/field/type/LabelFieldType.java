package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;

/**
 * The standard label field. This will collect any kind of label from the user. When no LabelNameBucket is referenced
 * by the field, the "tags" LabelNameBucket is used.
 */
public class LabelFieldType extends LabelNameBucketLabelSelectFieldType {
    public LabelFieldType(final Configuration config) {
        super(config);
    }

    /**
     * Returning null leaves this field type without a data provider.
     */
    @Override
    protected FieldType.DataProvider getDataProvider(@SuppressWarnings("unused") final Context context,
                                                     @SuppressWarnings("unused") final FormDefinition form,
                                                     @SuppressWarnings("unused") final Field field,
                                                     @SuppressWarnings("unused") final LabelNameBucket labelNameBucket) {
        // This field type provides no data provider.
        return null;
    }

    /**
     * Reached only when neither the entry field nor the field configuration resolves a bucket.
     * Falls back to the bucket named "tags".
     */
    @Override
    protected LabelNameBucket getDefaultLabelNameBucket(@SuppressWarnings("unused") final Field field) {
        return ServerConfiguration.getInstance().getDataFactory().getLabelNameBucket("tags");
    }
}
