package com.bralatix.soap.client;

/**
 * Contains a set of PostProjectInfo and a default title.
 *
 */
public class CommentProjectInfoSet {
    /**
     * Null and empty arrays are both allowed here; toString prints them the same way, as "(NONE)".
     */
    private PostProjectInfo[] projects;
    private String defaultTitle;

    /** Creates a new instance of CommentProjectInfoSet */
    public CommentProjectInfoSet() {
    }

    /**
     * Create a new comment project info set.
     * @param projects the array of projects
     * @param title the default article title
     */
    public CommentProjectInfoSet(final PostProjectInfo[] projects,
            final String title) {
        // Both arrays and strings are stored by reference, so later changes by the caller show
        // through this object.
        this.projects = projects;
        this.defaultTitle = title;
    }

    /**
     * Sets an array of projects.
     * @param projects the projects
     */
    public void setProjects(final PostProjectInfo[] projects) {
        this.projects = projects;
    }

    /**
     * Get the array of projects.
     * @return the array of projects
     */
    public PostProjectInfo[] getProjects() {
        return projects;
    }

    /**
     * Sets the default article title.
     * @param title the title
     */
    public void setDefaultTitle(final String title) {
        this.defaultTitle = title;
    }

    /**
     * Gets the default article title.
     * @return the title
     */
    public String getDefaultTitle() {
        return defaultTitle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append("Default Title = ");
        ret.append(defaultTitle);
        ret.append('\n');

        ret.append("Eligible Projects for This Comment:");
        // A null or empty project array gives a single "(NONE)" line rather than an exception.
        if (projects == null || projects.length == 0) {
            ret.append("\n (NONE)");
        } else {
            // Each entry is printed through its own toString, so a null element in the array
            // throws NullPointerException.
            for (PostProjectInfo ppi : projects) {
                ret.append('\n');
                ret.append(ppi.toString());
            }
        }

        return ret.toString();
    }

}
