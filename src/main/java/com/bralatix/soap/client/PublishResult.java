package com.bralatix.soap.client;

/**
 * Infomation on an article just published.
 *
 */
public class PublishResult {
    private String project;
    /**
     * A string TractionId is kept alongside a separate int entry ID; both are stored as given.
     */
    private String tractionid;
    private int entryid;
    private String url;
    private String displayUrl;

    /** Creates a new instance of PublishResult */
    public PublishResult() {
    }

    /**
     * Create a new publish result.
     * @param tractionid the TractionId
     * @param project the project
     * @param entryid the ID
     * @param url the URL
     * @param displayUrl the display URL
     */
    public PublishResult(
            final String tractionid,
            final String project,
            final int entryid,
            final String url,
            final String displayUrl) {
        // The argument order, with tractionid before project, differs from the field order, so
        // positional calls must follow the signature.
        this.tractionid = tractionid;
        this.project = project;
        // A primitive int, so an unset entry ID reads as zero rather than null.
        this.entryid = entryid;
        this.url = url;
        this.displayUrl = displayUrl;
    }

    /**
     * Gets the project.
     * @return the project
     */
    public String getProject() {
        return project;
    }

    /**
     * Sets the project.
     * @param project the project
     */
    public void setProject(final String project) {
        this.project = project;
    }

    /**
     * Gets the TractionId.
     * @return the TractionId
     */
    public String getTractionId() {
        return tractionid;
    }

    /**
     * Sets the TractionId.
     * @param tractionid the TractionId
     */
    public void setTractionId(final String tractionid) {
        this.tractionid = tractionid;
    }

    /**
     * Gets the article ID.
     * @return the ID
     */
    public int getEntryId() {
        return entryid;
    }

    /**
     * Sets the article ID.
     * @param entryid the ID
     */
    public void setEntryId(final int entryid) {
        this.entryid = entryid;
    }

    /**
     * Gets the URL of the article.
     * @return the URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets the URL of the article.
     * @param url the URL
     */
    public void setUrl(final String url) {
        this.url = url;
    }

    /**
     * Gets the URL for display purposes.
     * @return the URL
     */
    public String getDisplayUrl() {
        return displayUrl;
    }

    /**
     * Sets the URL for display purposes.
     * @param displayUrl the URL
     */
    public void setDisplayUrl(final String displayUrl) {
        this.displayUrl = displayUrl;
    }

}
