package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.CommentThread;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * True if the comment thread of the current entry has reached the depth given
 * by the {@code max} attribute, or if it is nested (depth of at least 1) while
 * nested comments are not shown.
 * <p>
 * Whether nested comments are shown is taken from the
 * {@value #ATTR_SHOW_NESTED_COMMENTS} attribute. When that attribute is
 * missing, the "shownestedcomments" property of the view configuration decides,
 * defaulting to {@code false}.
 */
public class CommentThreadMaxed extends BooleanTag {

    public static final String MAX_COMMENT_DEPTH_USER_PROPERTY_NAME = "commentdepth";

    public CommentThreadMaxed(Configuration config) {
        super(config);
    }

    @Override
    public boolean isTrue(Scope scope) {
        // is there a current entry
        Entry entry = scope.getCurrentEntry();

        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return false;
        }

        CommentThread cthread = entry.getCommentThread();
        int cur = cthread.getDepth();

        // A missing or unparsable max becomes Integer.MIN_VALUE, and so does any max of zero or
        // less, which disables the depth limit.
        int max = NativeTypeConversion.stringToInt(getAttributeValue("max", scope, null), Integer.MIN_VALUE);
        
        // Example: with max=3, depth 3 is maxed. With nested comments hidden, any depth of 1 or
        // more is maxed whatever max is.
        if ((max > 0 && cur >= max) || (cur >= 1 && !shouldShowNestedComments(scope)))
            return true;
        return false;
    }


    public static final String ATTR_SHOW_NESTED_COMMENTS = "shownested";

    /**
     * An attribute that is present but cannot be parsed counts as true. A missing attribute defers
     * to the view configuration, whose default is false.
     */
    protected boolean shouldShowNestedComments(Scope scope) {
        String showNestedAttr = getAttributeValue(ATTR_SHOW_NESTED_COMMENTS, scope, null);

        if (showNestedAttr == null) {
            return viewConfigurationRequestsNestedComments(scope.getContext());
        } else {
            return NativeTypeConversion.stringToBoolean(showNestedAttr, true);
        }

    }

    protected final boolean viewConfigurationRequestsNestedComments(Context context) {
        return SimpleProperties.loadBoolean(context.getViewAssembly().getConfiguration(), "shownestedcomments", false);
    }

}
