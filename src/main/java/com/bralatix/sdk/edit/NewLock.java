package com.bralatix.sdk.edit;

/**
 * Marker type for lock operations; everything it needs comes from NewStatusChange.
 */
@SuppressWarnings("javadoc")
public interface NewLock extends NewStatusChange {
	//Nothing yet - everything should still be applicable per published entry
}
