package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Reports if the current comment thread has reached the alloted depth.
 */

public class CommentThreadMaxed extends BooleanTag {
    public CommentThreadMaxed(Configuration config) {
        super(config);
    }


    public static final String MAX_COMMENT_DEPTH_USER_PROPERTY_NAME = "commentdepth";

    public static final String ATTR_SHOW_NESTED_COMMENTS = "shownested";

    @Override
    public boolean isTrue(Scope scope) {
        Entry entry = scope.getCurrentEntry();
        if (entry == null)
            return false;

        // retrieve various config values
        int cur = entry.getCommentThread().getDepth();
        // The minimum-int default disables the max check. Any max of 0 or less also disables it.
        int max = NativeTypeConversion.stringToInt(getAttributeValue("max",
                scope, null), Integer.MIN_VALUE);

        // default comment nesting behavior in UI dictates that we only allow a
        // depth of 1. If the current depth of the thread is >= 1 and nested
        // comments are not enabled, we must only display the "overflow comment"
        // UI
        boolean cannotDisplayMoreComments =( max > 0 && cur >= max)||( cur >= 1 && !shouldShowNestedComments(scope));

        return cannotDisplayMoreComments;
    }

    protected boolean shouldShowNestedComments(Scope scope) {
        String showNestedAttr = this.getAttributeValue(ATTR_SHOW_NESTED_COMMENTS, scope, null);

        if (showNestedAttr == null)
            return viewConfigurationRequestsNestedComments(scope.getContext());
        else
            return NativeTypeConversion.stringToBoolean(showNestedAttr, true);
    }

    protected final boolean viewConfigurationRequestsNestedComments(
            Context context) {
        return SimpleProperties.loadBoolean(
                context.getViewAssembly().getConfiguration(),
                "shownestedcomments", false);
    }

}
