package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.sdl.Scope;

import java.util.List;

/**
 * Implements the "activities_variable" tag (which loops over the collection of activities
 * stored in the current scope, with the same name as the current tag).
 */
public class ActivitiesVariableTag extends ActivitiesTag {

    public ActivitiesVariableTag(Configuration config) {
        super(config);
    }

    /**
     * Returns the activities variable with the current tag's name.
     * 
     * @param scope the scope to use to obtain configuration information.
     * 
     * @return the list of activities stored in the variable named after the current tag.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected List<Activity> getActivities(final Scope scope) {
        // The list is read from the variable named after this tag; a missing variable gives null,
        // which the loop treats as empty.
        return (List<Activity>) scope.getVariable(getConfiguration().getName());
    }
}
