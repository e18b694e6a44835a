package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;

/**
 * Milestone selector field type.
 * If goal=entryfqid (and optional goal item id parameter), restricts milestones to those available to the given goal.
 * If project=<project name>, that will restrict the selection to the given project.
 */
public class MilestoneSelectorFieldType extends AbstractSystemTypeLabelNameBucketLabelFieldType {
    public MilestoneSelectorFieldType(final Configuration config) {
        super(config);
    }

    /**
     * Field data is the list of milestones the user can author, narrowed by the form's goal and
     * project values.
     */
    @Override
    protected FieldType.DataProvider getDataProvider(final Context context,
                                                     final FormDefinition form,
                                                     final Field field,
                                                     @SuppressWarnings("unused") final LabelNameBucket l) {
        return new MilestoneDataProvider(context, form, field);
    }

    /**
     * Both the system type and the bucket name are fixed to "milestone", whatever the field
     * configuration says.
     */
    @Override
    public final String getLabelNameBucketSystemType(@SuppressWarnings("unused") final Field field) {
        return "milestone";
    }

    @Override
    public final String getLabelNameBucketName(@SuppressWarnings("unused") final Field field) {
        return "milestone";
    }
}
