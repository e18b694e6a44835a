package com.bralatix.soap.client;

/**
 * Information as to moderation status.
 *
 */
public class ModerationInfo {

    /**
     * The four flags are independent fields; nothing here enforces combinations, for example a
     * user who can choose status while the feature is disabled.
     */
    private boolean pubDraftEnabled;
    private boolean canPublish;
    private boolean publishedByDefault;
    private boolean canChoosePublishedStatus;

    /** Creates a new instance of ModerationInfo */
    public ModerationInfo() {
    }

    /**
     * Create a new moderation info with the given status information.
     * @param pubDraftEnabled true if publish/draft feature is enabled for the
     *     project set
     * @param canPublish true if the user can publish articles
     * @param publishedByDefault true if articles are by default written as
     *     published, false if they are written as drafts
     * @param canChoosePublishedStatus true if the user can choose
     *     published/draft status for their article
     */
    public ModerationInfo(final boolean pubDraftEnabled,
            final boolean canPublish,
            final boolean publishedByDefault,
            final boolean canChoosePublishedStatus) {
        // Each flag is stored as passed, and the no-argument constructor leaves all four false.
        this.pubDraftEnabled = pubDraftEnabled;
        this.canPublish = canPublish;
        this.publishedByDefault = publishedByDefault;
        this.canChoosePublishedStatus = canChoosePublishedStatus;
    }

    /**
     * Sets the flag indicating if publish/draft is enabled.
     * @param pubDraftEnabled the flag
     */
    public void setPubDraftEnabled(final boolean pubDraftEnabled) {
        this.pubDraftEnabled = pubDraftEnabled;
    }

    /**
     * Gets the flag indicating if publish/draft is enabled.
     * @return the flag
     */
    public boolean getPubDraftEnabled() {
        return pubDraftEnabled;
    }

    /**
     * Sets the flag indicating if the user can publish.
     * @param canPublish the flag
     */
    public void setCanPublish(final boolean canPublish) {
        this.canPublish = canPublish;
    }

    /**
     * Gets the flag indicating if the user can publish.
     * @return the flag
     */
    public boolean getCanPublish() {
        return canPublish;
    }

    /**
     * Sets the flag indicating if new articles are published by default.
     * @param publishedByDefault the flag
     */
    public void setPublishedByDefault(final boolean publishedByDefault) {
        this.publishedByDefault = publishedByDefault;
    }

    /**
     * Gets the flag indicating if new articles are published by default.
     * @return the flag
     */
    public boolean getPublishedByDefault() {
        return publishedByDefault;
    }

    /**
     * Sets the flag indicating if the published status can be chosen.
     * @param canChoosePublishedStatus the flag
     */
    public void setCanChoosePublishedStatus(
            final boolean canChoosePublishedStatus) {
        this.canChoosePublishedStatus = canChoosePublishedStatus;
    }

    /**
     * Gets the flag indicating if the published status can be chosen.
     * @return the flag
     */
    public boolean getCanChoosePublishedStatus() {
        return canChoosePublishedStatus;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // The output is indented two spaces, with detail lines at four, to nest under a project in
        // PostProjectInfo.toString.
        return "  Moderation Info:"
        + "\n    Publish/Draft Feature "
        + (pubDraftEnabled ? "Enabled" : "Disabled")
        + "\n    User " + (canPublish ? "Can" : "Cannot") + " Publish"
        + "\n    Post as " + (publishedByDefault ? "Published" : "Draft")
        + " by Default"
        + "\n    User " + (canChoosePublishedStatus ? "Can" : "Cannot")
        + " Published/Draft Status";
    }

}
