package com.bralatix.sdk.edit;

/**
 * Marker type for publish operations; everything it needs comes from NewStatusChange.
 */
@SuppressWarnings("javadoc")
public interface NewPublish extends NewStatusChange {
	//Nothing yet - everything should still be applicable per entry
}
