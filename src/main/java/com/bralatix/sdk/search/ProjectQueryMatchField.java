package com.bralatix.sdk.search;

import com.bralatix.sdk.Project;

/**
 * Used for direct matches of particular fields used in project queries.
 */
public enum ProjectQueryMatchField implements QueryMatchField<Project> {
    NAME("name"),
    DISPLAY_NAME("displayname"),
    DESCRIPTION("description")
    ;

    /**
     * This lowercase field name is the one used in queries, not the constant name.
     */
    private final String useName;

    private ProjectQueryMatchField(final String useName) {
        this.useName = useName;
    }

    @Override
    public final String getName() {
        return useName;
    }

}
