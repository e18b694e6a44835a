/*
 * Supplies an iterator over the current entry's comment items to the inherited items tag. A
 * boolean flag read from the tag's attributes shapes the items.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.AbstractItemsTag;

public final class Entry_CommentItems extends AbstractItemsTag {


public Entry_CommentItems (Configuration configuration) {
	super (configuration);
}


@Override
protected final ItemIterator getItemIterator (Scope scope) {
    // The flag comes from the attribute names in the order "forceLabeledItems", "showlabels",
    // "showLabels", "labels". string2boolean converts it with false as its second argument, and
    // the result is passed to getCommentItems.
    return getObjectWithDefaultErrorHandling (scope,() -> scope.getCurrentEntry().getCommentItems(
		NativeTypeConversion.string2boolean (
			getFirstAttributeValue (        
				scope,"forceLabeledItems","showlabels","showLabels","labels"
			),
			false
		)
	), null);
}

	
}
