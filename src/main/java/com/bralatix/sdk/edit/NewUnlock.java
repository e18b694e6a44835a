package com.bralatix.sdk.edit;

/**
 * Marker type for unlock operations; everything it needs comes from NewStatusChange.
 */
@SuppressWarnings("javadoc")
public interface NewUnlock extends NewStatusChange {
	//Nothing yet - everything should still be applicable per published entry
}
