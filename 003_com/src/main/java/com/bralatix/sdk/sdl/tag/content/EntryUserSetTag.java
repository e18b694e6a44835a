/*
 * Supplies the users who hold one role on the scope's current entry. The role comes from the
 * "role" configuration property when that names a known role. Otherwise it is read from the tag's
 * "role" attribute on each evaluation. A missing entry, a missing attribute or an unknown role
 * name gives an empty set and logs a warning.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.AbstractUserSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserSetTag;

public class EntryUserSetTag extends AbstractUserSetTag{

    private static final String ATTR_STANDARD_ENTRY_USERS_ROLE = "role";

    /**
     * Resolved once in the constructor, and when it is non-null the "role" attribute is never
     * consulted.
     */
    private volatile Entry.UserRole roleFromConfig = null;
    
    public EntryUserSetTag(Configuration config) {
        super(config);
        roleFromConfig = Entry.getUserRole(config.getProperty(ATTR_STANDARD_ENTRY_USERS_ROLE));
    }

    @Override
    protected final UserSet getUserSet(Scope scope) {
        final Entry currentEntry = scope.getCurrentEntry();
        if (currentEntry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return AbstractUserSet.empty();
        }
        return getUsersForEntry(scope, currentEntry);
    }
    
    protected UserSet getUsersForEntry(Scope scope, Entry entry){
        final Entry.UserRole role = getUserRole(scope);
        // A null role means getUserRole has already logged the reason, so an empty set is returned
        // rather than null.
        if(role == null) return AbstractUserSet.empty();
        return role.getUsersForEntry(entry);
    }
    
    private final Entry.UserRole getUserRole(Scope scope) {
        if(roleFromConfig != null) return roleFromConfig;
        final String roleName = getAttributeValue(ATTR_STANDARD_ENTRY_USERS_ROLE, scope);
        if (roleName == null) {
            // The exception is created only to be passed to the warning and is never thrown.
            logWarning(scope, new NullPointerException(), "role attribute missing.");
            return null;
        }
        final Entry.UserRole fromAttr = Entry.getUserRole(roleName);
        if(fromAttr != null) return fromAttr;
        logWarning(scope, new IllegalArgumentException("\"" + roleName + "\""), "role attribute did not specify a recognized standard user role name");
        return null;
    }
    
}
