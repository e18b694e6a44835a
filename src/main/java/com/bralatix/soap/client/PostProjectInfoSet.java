package com.bralatix.soap.client;

/**
 * Contains a set of PostProjectInfo.
 *
 */
public class PostProjectInfoSet {
    /**
     * May be null; toString treats null and empty alike.
     */
    private PostProjectInfo[] projects;

    /** Creates a new instance of PostProjectInfoSet */
    public PostProjectInfoSet() {
    }

    /**
     * Create a new PostProjectInfoSet.
     * @param projects the projects
     */
    public PostProjectInfoSet(final PostProjectInfo[] projects) {
        this.projects = projects;
    }

    /**
     * Sets the array of projects.
     * @param projects the projects
     */
    public void setProjects(final PostProjectInfo[] projects) {
        this.projects = projects;
    }

    /**
     * Gets the array of projects.
     * @return the projects
     */
    public PostProjectInfo[] getProjects() {
        return projects;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append("Eligible Projects for a New Article:");
        // Null or empty yields "(NONE)" under the heading instead of an exception.
        if (projects == null || projects.length == 0) {
            ret.append("\n (NONE)");
        } else {
            // Entries are separated by newlines, and a null element throws NullPointerException.
            for (PostProjectInfo ppi : projects) {
                ret.append('\n');
                ret.append(ppi.toString());
            }
        }

        return ret.toString();
    }

}
