package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Tag to determine if the current item is an ellipsis.
 * 
 */
public class ItemEllipsis extends BooleanTag {
    public ItemEllipsis(Configuration config) {
        super(config);
    }


    /** 
     * @see com.bralatix.sdk.sdl.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
     */
    @Override
    public boolean isTrue(Scope s) {
        Item i = s.getCurrentItem();
        // A non-null showEllipses value is what marks an ellipsis item.
        return (i != null && i.showEllipses() != null);
    }
}
