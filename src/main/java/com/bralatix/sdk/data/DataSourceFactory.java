package com.bralatix.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;

/**
 * DataSourceFactory are not indexed, and there is one of each defined for a FormDefinition.
 *
 */
public abstract class DataSourceFactory extends ConfiguredElement {

	/**
	 * Reserved source names; a form's "sources" list may refer to them by these exact strings.
	 */
	public static final String STANDARD_DATA_SOURCE_NAME_ENTRY = "entry";
	public static final String STANDARD_DATA_SOURCE_NAME_USER = "user";
	public static final String STANDARD_DATA_SOURCE_NAME_LDAP = "ldap";


	/**
	 * One factory per FormDefinition, so request state belongs in the created DataSource, never
	 * here.
	 */
	public DataSourceFactory(Configuration config) {
		super(config);
	}

	/**
	 * Create a {@link DataSource}.
	 * <p>
	 * This can be called multiple times for multiple requests, so ensure request related state
	 * is not stored in the factory.
	 * </p>
	 * 
	 * @param context
	 * @param sourceProperties where parameters for the DataSource to be created are stored
	 * @param formProperties the {@link FormDefinition} of the form that will contain the created {@link DataSource}
	 * @return the created {@link DataSource}
	 * @throws AuthenticationException
	 */
	public abstract DataSource createSource(Context context, GetProperty sourceProperties, FormDefinition formProperties) throws AuthenticationException;
	
}
