package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.AbstractUserSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserSetTag;

/**
 * Evaluates all users of the current Entry in the standard user role named by the &quot;role&quot; property of the
 * configuration or, failing that, by the &quot;role&quot; attribute. If no role is specified, or if the role attribute
 * is invalid, a warning is logged and nothing is evaluated.
 */
public class EntryUserSetTag extends AbstractUserSetTag {
    public EntryUserSetTag(Configuration config) {
        super(config);
        roleFromConfig = Entry.getUserRole(config.getProperty(ATTR_STANDARD_ENTRY_USERS_ROLE));
    }

    private static final String ATTR_STANDARD_ENTRY_USERS_ROLE = "role";
    /**
     * Written only by setConfiguration and read on every evaluation, so it is volatile; null means
     * the configuration named no recognized role.
     */
    private volatile Entry.UserRole roleFromConfig = null;


    @Override
    protected final UserSet getUserSet(Scope scope) {
        Entry currentEntry = scope.getCurrentEntry();
        if (currentEntry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return AbstractUserSet.empty();
        }
        return getUsersForEntry(scope, currentEntry);
    }

    protected UserSet getUsersForEntry(Scope scope, Entry entry) {
        Entry.UserRole role = getUserRole(scope);
        if (role == null) {
            return AbstractUserSet.empty();
        }
        return role.getUsersForEntry(entry);
    }

    private final Entry.UserRole getUserRole(Scope scope) {
        // A role from the configuration always wins; the tag's role attribute is read only when
        // the configuration gives none.
        if (roleFromConfig != null)
            return roleFromConfig;

        String roleName = getAttributeValue(ATTR_STANDARD_ENTRY_USERS_ROLE, scope);
        if (roleName == null) {
            logWarning(scope, new NullPointerException(), "role attribute missing.");
            return null;
        }

        Entry.UserRole fromAttr = Entry.getUserRole(roleName);
        // An unrecognized name yields null, which getUsersForEntry turns into an empty user set.
        if (fromAttr == null) {
            logWarning(scope, new IllegalArgumentException("\"" + roleName + "\""),
                    "role attribute did not specify a recognized standard user role name");
        }
        return fromAttr;
    }
}
