package com.bralatix.soap.client;

/**
 * The name and the display name of a project.
 */
public class ProjectName {

    private String name;
    private String displayName;

    /** Creates a new instance of ProjectName */
    public ProjectName() {
    }

    public ProjectName(final String name, final String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return displayName + " (" + name + ")";
    }
}
