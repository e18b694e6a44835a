package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Tag that sets the current entry to the entry of the current item.
 * 
 */
public class ItemEntry extends BooleanScopeTag {
	public ItemEntry(Configuration config) {
		super(config);
	}


	/** 
	 * @see com.bralatix.sdk.sdl.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
	 */	
    @Override
    public boolean isTrue(Scope s) {
        Item i = s.getCurrentItem();

        if (i == null) return false;

        // This changes the current entry for the tag body; it is true whenever an item exists.
        s.setCurrentEntry(i.getEntry());
        return true;
    }
}
