/*
 * Prints the current view's error message, by default converted from HTML to plain text. It prints
 * nothing when there is no view or the view has no errors.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * return the error message for the current view
 */
public final class ViewErrorMessage extends Tag {

    public static final String ATTR_TEXT = "text";

    public ViewErrorMessage(final Configuration configuration) {
        super(configuration);
    }

    /**
     * Output error message if there is one.
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        final TractionView view = scope.getContext().getTractionView();
        if (view != null && view.hasErrors()) {
            String errorMsg = view.getErrorMessage();
            // A missing "text" attribute defaults to true, giving plain text; text="false" prints
            // the message unchanged.
            if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_TEXT, scope), true)) {
                errorMsg = StringUtil.HTML2PLAINTEXT.apply(errorMsg);
            }
            out.print(errorMsg);
        }
    }
}
