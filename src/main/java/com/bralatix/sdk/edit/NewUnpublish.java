package com.bralatix.sdk.edit;

/**
 * Marker type for unpublish operations; everything it needs comes from NewStatusChange.
 */
@SuppressWarnings("javadoc")
public interface NewUnpublish extends NewStatusChange {
	//Nothing yet - everything should still be applicable per published entry
}
