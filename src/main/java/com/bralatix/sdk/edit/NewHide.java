package com.bralatix.sdk.edit;

/**
 * Marker type for hide operations; everything it needs comes from NewStatusChange.
 */
@SuppressWarnings("javadoc")
public interface NewHide extends NewStatusChange {
	//Nothing yet - everything should still be applicable per published entry
}
