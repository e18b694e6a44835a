package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Looks up an item by identifier (by default item number 0) in the current entry, and
 * sets the current item to this item, and returns true. If not found,
 * returns false and does not modify the current item.
 */
public class SingleItem extends BooleanScopeTag
{
    public SingleItem(Configuration config)
    {
        super(config);
    }

    // Attribute names.
    public static final String ATTR_TRACTIONID = "tractionid" ;
    public static final String ATTR_NUMBER = "number" ;

    public static final String ATTR_ID = "id" ;

    /**
     * The tractionid attribute wins over id and number; ids are built within the current entry's
     * project and entry.
     */
    public boolean isTrue(Scope scope)
    {
        boolean ret = false;

        Entry curentry = scope.getCurrentEntry();
        if (curentry != null) {
            TractionId tid = null;
            SdkFactory sdk = scope.getContext().getSdkFactory();
            TractionId entryid = curentry.getTractionId();
            String tractionId = getAttributeValue(ATTR_TRACTIONID, scope);
            if (tractionId != null) {
                tid = scope.getContext().getRapidSelector().parseTractionId(tractionId);
            } else {
                // Unique id first, then item number; with neither, item number 0.
                // Id type 3 is a unique item id, type 1 an item number.
                int id = NativeTypeConversion.stringToInt(getAttributeValue(ATTR_ID, scope), -1);
                // -1 marks an absent or unparsable attribute, so -1 itself cannot be requested.
                if (id != -1) {
                    tid = sdk.createTractionId(entryid.getProject(), entryid.getEntry(), id, 3);
                } else {
                    int number = NativeTypeConversion.stringToInt(getAttributeValue(ATTR_NUMBER, scope), -1);
                    if (number != -1) {
                        tid = sdk.createTractionId(entryid.getProject(), entryid.getEntry(), number, 1);
                    } else {
                        tid = sdk.createTractionId(entryid.getProject(), entryid.getEntry(), 0, 1);
                    }
                }
            }
            // On a miss the current item is left unchanged and false is returned.
            Item curitem = curentry.getItem(tid);
            if (curitem != null) {
                scope.setCurrentItem(curitem);
                ret = true;
            }
        }

        return ret;
    }
}
