package com.bralatix.template.modern;

import com.bralatix.sdk.Attachment;

import java.util.Comparator;

/**
 * Compare two AttachData objects by the filename of their attachment, ignoring case
 */
@Deprecated
class AttachComparator implements Comparator<Object> {
	
	/**
	 * Throws ClassCastException if either argument is not an AttachData; an attachment or filename
	 * that is null is not handled.
	 */
	@Override
	public int compare(Object o1, Object o2) {
		Attachment a1 = ((AttachData)o1).attachment;
		Attachment a2 = ((AttachData)o2).attachment;
		
		// Ignores case, so "b.txt" sorts after "A.txt".
		return String.CASE_INSENSITIVE_ORDER.compare(a1.getFilename(), a2.getFilename());
	}
}
