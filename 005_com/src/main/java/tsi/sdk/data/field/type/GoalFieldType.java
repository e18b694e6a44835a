package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;

/**
 * A goal selector field type backed by the system label type <code>goal</code> 
 * that provides goal details for the selected entries
 * 
 * @see GoalSelectorFieldType
 */
public class GoalFieldType extends GoalSelectorFieldType {
	
	@Override
	protected DataProvider getDataProvider(final Context context, final FormDefinition definition, final Field field, 
			final LabelNameBucket labelNameBucket) {
		// Same goal bucket as the selector, but selected entries are turned into Goal details.
		return new EntryDetailsDataProvider(context, definition, field, RpcFactory::createGoal);
	}

}
