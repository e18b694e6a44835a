package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;

/**
 * Represents a Milestone field.
 * <p>
 * This field type is not the Milestone selector field.
 */
public class MilestoneFieldType extends MilestoneSelectorFieldType
    {
    @Override
    protected FieldType.DataProvider getDataProvider(final Context context, final FormDefinition definition, final Field field, LabelNameBucket labelNameBucket)
        {
        // Reuses the selector's bucket settings but shows the details of the entry itself, not a
        // milestone list.
        return new EntryDetailsDataProvider<>(context, definition, field, RpcFactory::createMilestone);
        }

    }
