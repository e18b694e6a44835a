package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserProfile;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * SDL tag which checks for and sets the current {@link UserProfile}. The profile also becomes the
 * current property source, its entry the current entry, and it is available as the variable
 * <code>profile</code>.
 */
public abstract class AbstractUserProfileTag extends BooleanScopeTag {


    /**
     * Boolean scope tag whose subclass supplies the profile; a null profile makes it false.
     */
    public AbstractUserProfileTag(Configuration info) {
        super(info);
    }

    protected abstract UserProfile getUserProfile(Scope scope);

    @Override
    public final boolean isTrue(Scope scope) {
        UserProfile profile = getUserProfile(scope);
        if (profile == null) {
            return false;
        }

        // One profile fills four scope slots: current profile, property source, current entry and
        // the "profile" variable.
        scope.setCurrent(UserProfile.class, profile);
        scope.setCurrent(GetProperty.class, profile);
        // The entry is taken from the profile, so the profile's entry replaces any current entry.
        scope.setCurrentEntry(profile.getEntry());
        scope.setVariable("profile", profile); // special case
        return true; // everything passed, return true;
    }
}
