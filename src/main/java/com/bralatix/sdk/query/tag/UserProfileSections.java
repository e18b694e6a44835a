package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.SectionsUtil;
import com.bralatix.sdk.view.Section;

/**
 * Iterates over the profile Sections for a user.
 * See {@link SectionsUtil#getProfileSections}.
 */
public class UserProfileSections extends SectionsTag {
    public UserProfileSections(Configuration config) {
        super(config);
    }


    @Override
    protected final Iterable<? extends Section> getSections (Scope scope) {
        // The user comes from getUser, so a subclass can change whose profile sections are listed.
        return SectionsUtil.getProfileSections(
            scope.getContext(),
            getUser(scope));
    }

    /**
     * Expose this to subclasses.
     */
    protected User getUser (Scope scope) {
        return getDefaultUser(this, scope);
    }

}
