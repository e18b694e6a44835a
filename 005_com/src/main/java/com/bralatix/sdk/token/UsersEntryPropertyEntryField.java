/*
 * Entry field whose user role comes from a named entry property rather than a standard role. The
 * property name is read from property_name, defaulting to the configuration name, and a blank
 * result leaves no role so that validation reports it.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public final class UsersEntryPropertyEntryField extends UserRoleEntryField
{

    @Override
    protected final Entry.UserRole getUserRole( Configuration useConfig ) {
        String entryPropertyName = getEntryPropertyName( useConfig );
        // A blank name yields null instead of a role lookup, which the inherited validation treats
        // as a missing role.
        if ( StringUtils.isBlank( entryPropertyName ) ) {
            return null;
        } else {
            return Entry.getEntryPropertyUserRole( entryPropertyName );
        }
    }

    private final String getEntryPropertyName( Configuration useConfig ) {
        return SimpleProperties.loadString( useConfig, "property_name", useConfig.getName() );
    }

    @Override
    protected void onNoUserRole( Configuration config, PrintWriter errorStream ) {
        errorStream.println( "The property_name property"
                + " (or this configuration name)"
                + " was missing or blank." );
    }

}
