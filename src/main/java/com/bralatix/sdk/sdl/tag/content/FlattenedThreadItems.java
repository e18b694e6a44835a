/*
 * Loop tag that walks the current entry's flattened thread items instead of its plain items,
 * keeping the parent's loop and scope handling.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

public class FlattenedThreadItems extends Items {
    public FlattenedThreadItems(Configuration config) {
        super(config);
    }


  @Override
  protected ItemIterator getEntryItems(Scope scope, Entry curentry) {
    // The showlabels attribute is converted to a boolean, with true as the fallback value.
    return curentry.getFlattenedThreadItems(
        NativeTypeConversion.stringToBoolean(getAttributeValue("showlabels", scope, null), true));
  }

}
