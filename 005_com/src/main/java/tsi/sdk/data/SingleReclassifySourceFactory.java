/*
 * Builds a SingleReclassifySource that reads the entry from the "fqid" form property and the item
 * from "itemid", and passes this factory's configuration on. Failures to find the target propagate
 * from createInstance.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

public final class SingleReclassifySourceFactory extends EntrySourceFactory {
	
	public static final String ITEM_ID_KEY = "itemid";

	@Override
	public SingleReclassifySource createSource(final Context context, final GetProperty formSourceConfig, final FormDefinition definition) throws AuthenticationException {
		return SingleReclassifySource.createInstance(context, getConfiguration(), definition, formSourceConfig, "fqid", ITEM_ID_KEY);
	}
}
