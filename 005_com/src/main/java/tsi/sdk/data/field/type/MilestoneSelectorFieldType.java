package tsi.sdk.data.field.type;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;

/**
 * Backed by the fixed "milestone" system bucket; subclasses cannot change its type or name because
 * both getters are final.
 */
public class MilestoneSelectorFieldType extends AbstractSystemTypeLabelNameBucketLabelFieldType
    {
    @Override
    protected FieldType.DataProvider getDataProvider(final Context context, final FormDefinition definition, final Field field, LabelNameBucket labelNameBucket)
        {
        return new MilestoneDataProvider(context, definition, field);
        }

    /**
     * {@inheritDoc}
     * <p>
     * Milestones backing this field always use the "milestone" system type.
     */
    @Override
    public final String getLabelNameBucketSystemType(final Field field)
        {
        return "milestone";
        }

    /**
     * {@inheritDoc}
     * <p>
     * Milestones backing this field have a set system name.
     */
    @Override
    public final String getLabelNameBucketName(final Field field)
        {
        return "milestone";
        }
    }
