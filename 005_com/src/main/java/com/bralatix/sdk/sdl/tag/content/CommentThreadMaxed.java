/*
 * Boolean template tag that is true when the current entry's comment thread has reached its depth
 * limit. The limit is a positive "max" attribute, or depth one when nested comments are not to be
 * shown. Whether nested comments are shown comes from the "shownested" attribute, or else from the
 * view configuration.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public class CommentThreadMaxed extends BooleanTag
{
    public static final String MAX_COMMENT_DEPTH_USER_PROPERTY_NAME = "commentdepth";
    public static final String ATTR_SHOW_NESTED_COMMENTS = "shownested";

    @Override
    public boolean isTrue(Scope scope)
    {
        final Entry entry = scope.getCurrentEntry();
        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return false;
        }
        final int cur = entry.getCommentThread().getDepth();
        final int max = NativeTypeConversion.stringToInt(getAttributeValue("max", scope, null), Integer.MIN_VALUE);
        // A max of zero or less turns off the depth check, including the fallback for an absent or
        // non-numeric attribute. Example: with max=3, depth 3 is true; depth 2 with nested
        // comments shown is false.
        if ((max > 0 && cur >= max) || (cur >= 1 && !shouldShowNestedComments(scope))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The attribute, when present, overrides the view configuration, and a value that can't be
     * converted counts as true.
     */
    protected boolean shouldShowNestedComments(Scope scope)
    {
        final String showNestedAttr = getAttributeValue(ATTR_SHOW_NESTED_COMMENTS, scope, null);
        if (showNestedAttr == null) {
            return viewConfigurationRequestsNestedComments(scope.getContext());
        } else {
            return NativeTypeConversion.stringToBoolean(showNestedAttr, true);
        }
    }

    /**
     * Reads "shownestedcomments" from the view assembly's configuration, which defaults to false
     * when unset.
     */
    protected final boolean viewConfigurationRequestsNestedComments(Context context)
    {
        return SimpleProperties.loadBoolean(context.getViewAssembly().getConfiguration(), "shownestedcomments", false);
    }
}
