package com.bralatix.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;

import java.io.PrintWriter;

/**
 * This is the object associated with a data source in a form that provides that source when called. As such this
 * is kind of like an adapter to DataSource.
 */
public abstract class DataSourceFactory extends ConfiguredElement {
    /**
     * Reserved names for the standard entry, user and ldap sources; a form's 'sources' list refers
     * to factories by name.
     */
    public static final String STANDARD_DATA_SOURCE_NAME_ENTRY = "entry";
    public static final String STANDARD_DATA_SOURCE_NAME_USER = "user";
    public static final String STANDARD_DATA_SOURCE_NAME_LDAP = "ldap";
    
    /**
     * Builds a source for one request; the request parameters and form definition decide which
     * data it wraps. May fail with AuthenticationException.
     */
    public abstract DataSource createSource(Context context, GetProperty requestParams,
                                            FormDefinition formDef) throws AuthenticationException;

    /**
     * Returning false means no configuration issues are reported; subclasses override to add
     * checks.
     */
    @Override
    public boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        return false;
    }
}
