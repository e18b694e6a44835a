/*
 * Reuses the milestone selector's label name bucket setup but swaps in a different data provider.
 * As a result, the field's data is the details of the selected milestone entry rather than the
 * list of milestones to choose from.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;

/**
 * Milestone field type whose field data is the selected milestone entry's details.
 */
public class MilestoneFieldType extends MilestoneSelectorFieldType {
    public MilestoneFieldType(final Configuration config) {
        super(config);
    }

    @Override
    protected FieldType.DataProvider getDataProvider(final Context context,
                                                     final FormDefinition form,
                                                     final Field field,
                                                     @SuppressWarnings("unused") final LabelNameBucket l) {
        // Entry details are converted with RpcFactory::createMilestone, and the label name bucket
        // argument is ignored.
        return new EntryDetailsDataProvider(context, form, field, RpcFactory::createMilestone);
    }
}
