package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

/**
 * Iterates through the comment items on the current Entry, including labels
 * when the <code>showlabels</code> attribute is true.
 */
public class CommentItems extends Items {
	public CommentItems(Configuration config) {
		super(config);
	}


	public static final String ATTR_SHOWLABELS = "showlabels";

	@Override
	protected ItemIterator getEntryItems(Scope scope, Entry curentry) {
		return curentry.getCommentItems(showLabels(scope));
	}

	protected boolean showLabels(Scope scope) {
		return NativeTypeConversion.stringToBoolean(getAttributeValue(
				ATTR_SHOWLABELS, scope, null), false);
	}

}
