/*
 * Builds EntrySource objects for forms. createSource passes the factory's configuration, the form
 * definition, the per-source properties and a parameter set from createDefaultParameters, which
 * reads both the source properties and the definition's form properties.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import tsi.sdk.data.entry.DefaultParameters;

public class EntrySourceFactory extends DataSourceFactory {

	/**
	 * Key names handed to DefaultParameters; changing either value changes which property those
	 * parameters look up.
	 */
	public static final String KEY_FQID = "fqid";
	public static final String KEY_EXACT = "exact";

	/**
	 * Creates a default AbstractEntrySource.Parameters instance.
	 * 
	 * @param ctx
	 * @param formSourceProperties
	 * @param formDef
	 */
	public static final DefaultParameters createDefaultParameters(
			Context ctx,
			GetProperty formSourceProperties,
			FormDefinition formDef) {
		// Static, so other code can build the same parameter set that createSource uses.
		return new DefaultParameters(ctx,
				formSourceProperties, formDef.getFormProperties(),
				KEY_FQID, KEY_EXACT);
	}
	
	public EntrySourceFactory(Configuration config) {
		super(config);
	}
	
	@Override
	public EntrySource createSource(Context ctx, GetProperty formSourceProperties, FormDefinition formDef) throws AuthenticationException {
		return new EntrySource(
				ctx, 
				getConfiguration(),
				formDef, 
				formSourceProperties, 
				createDefaultParameters(ctx, formSourceProperties, formDef));
	}
}
