/*
 * Builds a user-role field whose role is backed by a named entry property instead of a standard
 * role.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.SimpleProperties;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents some user role encapsulated by an entry property.
 */
public final class UsersEntryPropertyEntryField extends UserRoleEntryField {
    static final Entry.UserRole loadUserRole(Configuration config) {
        String namePropertyEntryPropertyName = SimpleProperties.loadString(
                config,
                "property_name",
                config.getName());
        // The property name comes from property_name and defaults to the configuration's name;
        // only a blank result is rejected here, and any other name is handed to
        // Entry.getEntryPropertyUserRole.
        if(StringUtils.isBlank(namePropertyEntryPropertyName)) {
            throw new ConfigurationException("The property_name property (or this configuration name) was missing or blank.");
        }
        else {
            return Entry.getEntryPropertyUserRole(namePropertyEntryPropertyName);
        }
    }

    public UsersEntryPropertyEntryField(Configuration config) {
        super(config, loadUserRole(config));
    }
}
