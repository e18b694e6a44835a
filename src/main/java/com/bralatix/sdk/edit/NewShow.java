package com.bralatix.sdk.edit;

/**
 * Marker type for show operations; everything it needs comes from NewStatusChange.
 */
@SuppressWarnings("javadoc")
public interface NewShow extends NewStatusChange {
	//Nothing yet - everything should still be applicable per published entry
}
