package com.bralatix.sdk.file;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.util.Dimensions;

/**
 * Interface that allows utilizing attachments at an abstract level.
 */
public interface AttachmentInfo
{
	/**
	 * Whether this attachment refers to something usable; the other getters do not check it.
	 */
	public boolean isValid();
	
	/**
	 * Gets the name of this file.
	 */
	public String getFilename();

	public String getExtension();

	public Icon getIcon(Dimensions<Integer> maxDimensions);

	/**
	 * Numeric form of the Traction id, as returned by its getId.
	 */
	public int getNumber();

	public String getURL(TractionUrlGenerator urlgen);

	/**
	 * Variant of getURL meant for embedding the attachment in another page.
	 */
	public String getEmbeddingURL(TractionUrlGenerator urlgen);

    /**
     * Gets the identifier of this attachment, which is used for its number,
     * its URLs and for equality.
     */
	public TractionId getTractionId();

    /**
     * Return any {@link Attachment} based on this object.
     * @param request The request used to load the attachment.
     * @return The {@link Attachment}, if available.
     * @throws AuthenticationException If there was a problem authenticating with
     * the server.
     * @throws DocumentLoadFailedException If the {@link Attachment} could not be loaded.
     */
    public Attachment getAttachment(CJournalRequest request)
            throws AuthenticationException, DocumentLoadFailedException;

}//end interface AttachmentInfo
