/*
 * Pairs a project string with an array of label groups, filled by the constructor or the setters,
 * and joins the groups' text in toString.
 */
package com.bralatix.soap.client;

public class ProjectLabels {


    /**
     * Creates a new instance of ProjectLabels
     */
    public ProjectLabels() {
    }

    public ProjectLabels(final String project,
            final LabelGroup[] groups) {
        this.project = project;
        this.groups = groups;
    }
    private String project;
    private LabelGroup[] groups;

    public String getProject() {
        return project;
    }

    public void setProject(final String project) {
        this.project = project;
    }

    public LabelGroup[] getGroups() {
        return groups;
    }

    public void setGroups(final LabelGroup[] groups) {
        this.groups = groups;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        // Each group's text is followed by a newline, so non-empty output ends with one; groups
        // left null by the no-argument constructor make this loop throw.
        for (LabelGroup lg : groups) {
            ret.append(lg.toString());
            ret.append('\n');
        }
        return ret.toString();
    }
}
