package com.bralatix.soap.client;

/**
 * Entry we wish to publish.
 *
 */
public class PublishEntry2 extends PublishEntry {

    /**
     * The initial status is a plain int with no range check; it is zero unless set.
     */
    private int initialStatus;

    /**
     * Creates a new instance of PublishEntry2.
     */
    public PublishEntry2() {
    }

    /**
     * Creates a new instance of PublishEntry2.
     * @param project the project
     * @param title the title
     * @param body the body
     * @param textOnly true indicates that the contents of the body are only
     *     text, and they should be handled accordingly.
     *     If this flag is not true, HTML-like text should be treated as
     *     actual markup.
     * @param simplifyHtml true indicates that HTML-like text should be
     *    simplified to only allow a few tags from the full set of HTML.
     * @param attachments the set of attachments
     * @param initialStatus the initial status of the article
     */
    public PublishEntry2(final String project, final String title,
            final String body, final boolean textOnly,
            final boolean simplifyHtml,
            final NewAttachment[] attachments,
            final int initialStatus) {
        // The parent constructor sets autoCapture true, so this path does the same.
        super(project, title, body, textOnly, simplifyHtml, attachments);
        this.initialStatus = initialStatus;
    }

    /**
     * Gets the initial status.
     * @return the initial status
     */
    public int getInitialStatus() {
        return initialStatus;
    }

    /**
     * Sets the initial status.
     * @param initialStatus the status
     */
    public void setInitialStatus(final int initialStatus) {
        this.initialStatus = initialStatus;
    }

}
