/*
 * A goal selector variant whose provider returns the details of a single goal entry built by
 * RpcFactory.createGoal, not a list of goal options. It keeps the parent's "goal" bucket type and
 * name.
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
 * A simple pass-through configuration implementation.
 */
public class GoalFieldType extends GoalSelectorFieldType {
    public GoalFieldType(Configuration config) {
        super(config);
    }

    @Override
    protected DataProvider getDataProvider(Context context, FormDefinition definition, Field field, LabelNameBucket bucket) {
        // The bucket argument is ignored; EntryDetailsDataProvider parses the field's entry id
        // and, if the entry is found, turns it into a goal.
        return new EntryDetailsDataProvider(context, definition, field, RpcFactory::createGoal);
    }
}
