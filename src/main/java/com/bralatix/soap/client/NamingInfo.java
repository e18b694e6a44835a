package com.bralatix.soap.client;

/**
 * Information as to naming status.
 *
 */
public class NamingInfo {

    /**
     * All three flags default to false with the no-argument constructor; any consistency between
     * them is left to the caller.
     */
    private boolean canManageNames;
    private boolean namedByDefault;
    private boolean articleRequiresName;

    /** Creates a new instance of NamingInfo */
    public NamingInfo() {
    }

    /**
     * Create a new naming info with the given status information.
     * @param canManageNames true if the user can manage names
     * @param namedByDefault true if articles are named by default
     * @param articleRequiresName true if an article must be named
     */

    public NamingInfo(final boolean canManageNames,
            final boolean namedByDefault,
            final boolean articleRequiresName) {
        // Values are stored as passed with no cross-checks, so a name can be required while the
        // user cannot manage names.
        this.canManageNames = canManageNames;
        this.namedByDefault = namedByDefault;
        this.articleRequiresName = articleRequiresName;
    }

    /**
     * Sets the flag indicating the user can manage names.
     * @param canManageNames the flag
     */
    public void setCanManageNames(final boolean canManageNames) {
        this.canManageNames = canManageNames;
    }

    /**
     * Gets the flag indicating if the user can manage names.
     * @return the flag
     */
    public boolean getCanManageNames() {
        return canManageNames;
    }

    /**
     * Sets the flag indicating if new articles are named by default.
     * @param namedByDefault the flag
     */
    public void setNamedByDefault(final boolean namedByDefault) {
        this.namedByDefault = namedByDefault;
    }

    /**
     * Gets the flag indicating if new articles are named by default.
     * @return the flag
     */
    public boolean getNamedByDefault() {
        return namedByDefault;
    }

    /**
     * Sets the flag indicating if the name is required.
     * @param articleRequiresName the flag
     */
    public void setArticleRequiresName(
            final boolean articleRequiresName) {
        this.articleRequiresName = articleRequiresName;
    }

    /**
     * Gets the flag indicating if the name is required.
     * @return the flag
     */
    public boolean getArticleRequiresName() {
        return articleRequiresName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // The two-space heading and four-space detail lines match the ModerationInfo layout inside
        // a project listing.
        return "  Naming Info:"
        + "\n    User " + (canManageNames ? "Can" : "Cannot") + " Manage Names"
        + "\n    Articles Are " + (namedByDefault ? "Named" : "Not Named")
        + " by Default"
        + "\n    Articles " + (articleRequiresName ?
                "Must" : "Do Not Have to") + " Be Named";
    }

}
