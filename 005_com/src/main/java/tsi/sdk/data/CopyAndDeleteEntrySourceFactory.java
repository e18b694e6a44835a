package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

/** 
 * Factory for the entry form source that copies a template entry to a new entry and then erases it
 *
 */
public class CopyAndDeleteEntrySourceFactory extends EntrySourceFactory {

	//##########################################################################
	// methods
	//##########################################################################

	@Override
	public DataSource createSource(Context context, GetProperty formSourceConfig,
			FormDefinition definition) throws AuthenticationException {
		// The plain default parameters are used, unlike the goal copy factory, which wraps them.
		return new CopyAndDeleteEntrySource(context, getConfiguration(), definition, formSourceConfig, createDefaultParameters(context, formSourceConfig, definition));
	}

}
