package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * True if the current entry says its comment title should be shown. The
 * showlabels attribute (default true) is passed along. False without a current entry.
 */

public final class ShowCommentTitle extends BooleanTag
{
    public ShowCommentTitle(Configuration config)
    {
        super(config);
    }

    public static final String ATTR_SHOWLABELS = "showlabels";
    /**
     * Showlabels defaults to true when the attribute is missing or unparsable.
     */
    public final boolean isTrue(Scope scope)
    {
        Entry entry = scope.getCurrentEntry();
        if (entry == null) {
            return false;
        }
        return entry.showCommentTitle(NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_SHOWLABELS, scope, null), true));
    }
}
