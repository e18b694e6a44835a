package com.bralatix.template.modern;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Entry;

/**
 * Data structure to pull out attachments for sorting or printing in a supplied order
 */
@Deprecated
class AttachData {
	/**
	 * Fields are filled directly by the code that builds the list; msg is the entry the attachment
	 * was taken from.
	 */
	public Attachment attachment;
	public Entry msg;
}
