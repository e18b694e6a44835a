package com.bralatix.soap.client;

/**
 * Entry we wish to publish.
 *
 */
public class PublishEntry3 extends PublishEntry2 {

    /**
     * Creates a new instance of PublishEntry3.
     */
    public PublishEntry3() {
    }

    /**
     * Creates a new instance of PublishEntry3.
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
     * @param customData the custom data
     */
    public PublishEntry3(final String project, final String title,
            final String body, final boolean textOnly,
            final boolean simplifyHtml,
            final NewAttachment[] attachments,
            final int initialStatus,
            final CustomData customData) {
        // The parent chain sets autoCapture true and stores attachments by reference.
        super(project, title, body, textOnly, simplifyHtml, attachments, initialStatus);
        this.customData = customData;
    }

    /**
     * The explicit null matches the default and runs before the constructor body assigns the
     * argument.
     */
    private CustomData customData = null;

    public CustomData getCustomData() {
        return customData;
    }

    public void setCustomData(final CustomData customData) {
        this.customData = customData;
    }

}
