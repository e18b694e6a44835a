package com.bralatix.soap.client;

/** Entry we wish to publish. */
public class PublishEntry {

    /**
     * Only the full constructor sets autoCapture true; the no-argument constructor leaves every
     * flag false and every reference null.
     */
    private String project;
    private String title;
    private String body;
    private String labels;
    private boolean textOnly;
    private boolean autoCapture;
    private boolean simplifyHtml;
    private NewAttachment[] attachments;
    /**
     * Stays zero unless set; the code here never advances it, so callers that walk attachments
     * must update it themselves.
     */
    private int nextAttachment;
    /**
     * The comment and edit targets are never set by a constructor and stay null until their
     * setters are called.
     */
    private String commentTarget;
    private String editTarget;

    /**
     * Creates a new instance of PublishEntry.
     */
    public PublishEntry() {
    }

    /**
     * Creates a new instance of PublishEntry.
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
     */
    public PublishEntry(final String project, final String title,
            final String body, final boolean textOnly,
            final boolean simplifyHtml,
            final NewAttachment[] attachments) {
        this.project = project;
        this.title = title;
        this.body = body;
        this.textOnly = textOnly;
        // Always true from this constructor, unlike the no-argument path, where it stays false.
        this.autoCapture = true;
        this.simplifyHtml = simplifyHtml;
        // Stored by reference, so the indexed setter writes into the caller's array.
        this.attachments = attachments;
    }

    /**
     * Get the project.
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
     * Gets the title.
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the title.
     * @param title the title
     */
    public void setTitle(final String title) {
        this.title = title;
    }

    /**
     * Gets the content.
     * @return the content
     */
    public String getBody() {
        return body;
    }

    /**
     * Sets the content.
     * @param body the body
     */
    public void setBody(final String body) {
        this.body = body;
    }

    /**
     * Gets the labels.
     * @return the labels
     */
    public String getLabels() {
        return labels;
    }

    /**
     * Sets the labels.
     * @param labels the labels
     */
    public void setLabels(final String labels) {
        this.labels = labels;
    }

    /**
     * Gets the text-only flag.
     * @return the flag
     */
    public boolean isTextOnly() {
        return textOnly;
    }

    /**
     * Sets the text-only flag.
     * @param textOnly the flag
     */
    public void setTextOnly(final boolean textOnly) {
        this.textOnly = textOnly;
    }

    /**
     * Gets the simplify HTML flag.
     * @return the flag
     */
    public boolean isSimplifyHtml() {
        return simplifyHtml;
    }

    /**
     * Sets the simplify HTML flag.
     * @param simplifyHtml the flag
     */
    public void setSimplifyHtml(final boolean simplifyHtml) {
        this.simplifyHtml = simplifyHtml;
    }

    /**
     * Gets one of the attachments.
     * @param index the index
     * @return the attachment
     */
    public NewAttachment getAttachments(final int index) {
        // Throws NullPointerException if no array was set and ArrayIndexOutOfBoundsException
        // outside 0 to length minus one.
        return attachments[index];
    }

    /**
     * Sets one of the attachments.
     * @param index the index
     * @param attachment the attachment
     */
    public void setAttachments(final int index,
            final NewAttachment attachment) {
        // Replaces an element in place; the array is never grown, so the index must already be
        // within range.
        this.attachments[index] = attachment;
    }

    /**
     * Gets the next attachment to process.
     * @return the next attachment
     */
    public int getNextAttachment() {
        return nextAttachment;
    }

    /**
     * Sets the next attachment to process.
     * @param nextAttachment the next attachment
     */
    public void setNextAttachment(final int nextAttachment) {
        this.nextAttachment = nextAttachment;
    }

    /**
     * Gets the attachments.
     * @return the attachments
     */
    public NewAttachment[] getAttachments() {
        return attachments;
    }

    /**
     * Sets the attachments.
     * @param attachments the attachments
     */
    public void setAttachments(final NewAttachment[] attachments) {
        this.attachments = attachments;
    }

    /**
     * Gets the edit target.
     * @return the target
     */
    public String getEditTarget() {
        return editTarget;
    }

    /**
     * Sets the edit target.
     * @param editTarget the target
     */
    public void setEditTarget(final String editTarget) {
        this.editTarget = editTarget;
    }

    /**
     * Gets the comment target.
     * @return the target
     */
    public String getCommentTarget() {
        return commentTarget;
    }

    /**
     * Sets the comment target.
     * @param commentTarget the target
     */
    public void setCommentTarget(final String commentTarget) {
        this.commentTarget = commentTarget;
    }

    /**
     * Gets the auto-capture flag.
     * @return the flag
     */
    public boolean isAutoCapture() {
        return autoCapture;
    }

    /**
     * Sets the auto-capture flag.
     * @param autoCapture the flag
     */
    public void setAutoCapture(final boolean autoCapture) {
        this.autoCapture = autoCapture;
    }

}
