package com.bralatix.sdk.edit;

/**
 * <p>
 * An abstract representation of an attachment that is added to an entry.
 * 
 * @See NewAttachmentEdit
 * 
 */
public interface NewAttachment {

	/**
	 * Gets filename of attachment.
	 * 
	 * @return filename
	 */
	String getFilename();

	/**
	 * Sets filename for attachment.
	 * 
	 * @param filename
	 *            attachment filename
	 */
	void setFilename(String filename);

	/**
	 * Gets filename of attachment on the local filesystem.
	 * 
	 * @return filename
	 */
	String getLocalFilename();

	/**
	 * Gets description of attachment.
	 * 
	 * @return description
	 */
	String getDescription();

	/**
	 * Sets description of attachment.
	 * 
	 * @param description
	 *            attachment description
	 */
	void setDescription(String description);

	/**
	 * Gets MIME type for attachment.
	 * 
	 * @return mimetype
	 */
	String getMimetype();

	/**
	 * Sets MIME type for attachment.
	 * 
	 * @param mimetype
	 *            attachment MIME type
	 */
	void setMimetype(String mimetype);

	/**
	 * Returns the attachment number associated with this new attachment.
	 * Attachment numbers must be unique within an edit.
	 *
	 * @return an attachment number
	 **/
	int getNumber();

	/**
	 * Returns true if this new attachment references an existing attachment.
	 *
     * @return <code>true</code> if this new attachment references an existing
     *         attachment.
     **/
	public boolean isReference();

	/**
	 * Gets content ID for attachment for usage in <code>content-id</code> MIME
	 * header or <code>cid:</code> URLs.
	 * 
	 * @return content ID
	 */
	String getContentId();

	/**
	 * Sets content ID for attachment for usage in <code>content-id</code> MIME
	 * header or <code>cid:</code> URLs.
	 * 
	 * @param contentId
	 *            content ID
	 */
	void setContentId(String contentId);

	/**
	 * Gets URL for <code>content-location</code> MIME header.
	 * 
	 * @return URL string
	 */
	public String getContentLocation();

	/**
	 * Sets URL for <code>content-location</code> MIME header.
	 * 
	 * @param contentLocation
	 *            URL string
	 */
	public void setContentLocation(String contentLocation);

	/**
	 * Gets URL for <code>content-base</code> MIME header.
	 * @return base URL string
	 */
	public String getContentBase();

	/**
	 * Sets URL for <code>content-base</code> MIME header.
	 * 
	 * @param contentBase
	 *            URL string
	 */
	public void setContentBase(String contentBase);

}
