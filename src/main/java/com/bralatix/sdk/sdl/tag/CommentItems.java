/*
 * Supplies the current entry's comment-thread items to the iteration inherited from Items, letting
 * the "showlabels" attribute decide whether labels are included.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

/**
 * Iterates Entry Items that are part of the comment thread.
 */
public class CommentItems extends Items {
	public CommentItems(Configuration config) {
		super(config);
	}


    @Override
    protected ItemIterator getItems(Scope scope, Entry curentry) {
		// An absent or unparsable "showlabels" attribute falls back to false.
		return curentry.getCommentItems(NativeTypeConversion.stringToBoolean(getAttributeValue("showlabels", scope, null), false));
	}

}
