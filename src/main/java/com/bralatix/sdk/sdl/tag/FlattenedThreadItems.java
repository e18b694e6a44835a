package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

// Like ancestors, but use the flattened comment tree instead of the visual
// comment tree

public class FlattenedThreadItems extends Items
{
	public FlattenedThreadItems(Configuration config)
	{
		super(config);
	}

    @Override
    protected ItemIterator getItems(final Scope scope,
	    final Entry curentry)
    {
	// Labels are shown unless the showlabels attribute is given and converts to false.
	return curentry.getFlattenedThreadItems(
		NativeTypeConversion.stringToBoolean(
		    getAttributeValue("showlabels", scope, null),
		    true));
    }   
}
