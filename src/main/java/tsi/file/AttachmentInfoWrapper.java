package tsi.file;

import com.bralatix.sdk.file.AttachmentInfo;

/**
 * An interface contract for objects that expose AttachmentInfo instances.
 */
public interface AttachmentInfoWrapper {

	/**
	 * Retrieve the AttachmentInfo object for this object, or {@code null} if there is
	 * no such object for this object.
	 * 
	 * @return The wrapped AttachmentInfo object for this object, or {@code null}.
	 */
	AttachmentInfo getAttachmentInfo();
}
