package com.bralatix.sdk.token;

import com.bralatix.sdk.File;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.Dimensions;

/**
 * Interface for embedded objects (images, documents, audio clips and the like). How an embedded object is rendered
 * depends on the context in which it is used: in rich text mode, it may be rendered as an image, while in text only
 * mode, it may only be rendered as a link.
 */
public interface EmbeddedObjectToken extends Token {
	/**
	 * Type of reference used to associate a particular embedded object with the system: an attachment, a file
	 * or a URL.
	 */
	public enum TargetReferenceType { ATTACHMENT,FILE,URL }
	
	/**
	 * Interface defining a specific embedded object target, regardless of the specific type of reference. Note that
	 * no guarantees are made about the actual "file" being referenced, as that file may not exist or be accessible
	 * at the time of execution. This is just the source of the file content. 
	 */
	public interface Target {
		/**
		 * Whether or not this target is valid and therefore has associated values available
		 */
		boolean isValid();
		/**
		 * If this is not valid (see {@link #isValid()}), get an error message 
		 */
		String getErrorMessage();
		/**
		 * What kind of target reference this is (attachment, file, or URL)
		 */
		TargetReferenceType getType();
		/**
		 * If this IS an attachment type reference, then get the attachment id associated with this target
		 * @return the attachment id
		 */
		TractionId getAttachmentId();
		/**
		 * Get the File object associated with this target
		 * @return the File object
		 */						
		File getFile();
		/**
		 * Get the actual URL being referenced, or null if there is no URL set. 
		 */
		String getSpecifiedUrl();
		/**
		 * Get the url that can be used to reference this embedded object in an HTML document.
		 */
		String getUrl();
		/**
		 * Get the mime content type of the embedded object
		 * @return the content type
		 */
		String getContentType();
		/**
		 * Get the width and height of the target source. 
		 */
		Dimensions<Integer> getDimensions();
		/**
		 * Get the description text associated with this target. In an HTML representation, this is the 'alt' text.
		 * @return the text description 
		 */
		String getDescriptionText();
	}
	
	/**
	 * Get the parsed target for this embedded object
	 * @param tokenContext the context the token is used in
	 */
	Target getTarget(TokenContext tokenContext);
	/**
	 * Get the context aware URL for this embedded object
	 */
	String getURL(TokenContext tokenContext);

	/**
	 * Raw values the token was given, as opposed to the resolved Target and context-aware URL
	 * above.
	 */
	TractionId getAttachment();
	String getSpecifiedURL();
	Dimensions<Integer> getDimensions();
	
	/**
	 * Both defaults rely on getDimensions returning non-null dimensions; unboxing a null width or
	 * height throws.
	 */
	default int getWidth() { return getDimensions().getWidth(); }
	default int getHeight() { return getDimensions().getHeight(); }
}
