package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the most significant View Error message with this view, if one
 * is present.  Use &lt;viewError /&gt; to check for the presence of an error.
 */
public final class ViewErrorMessage extends Tag {
    public ViewErrorMessage(Configuration config) {
        super(config);
    }


    /**
     * Boolean attribute; if true the message is printed as plain text, else
     *   as HTML.  Defaults to true.
     */
    public static final String ATTR_TEXT = "text";

    /**
     * {@inheritDoc}
     */
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // A missing view prints nothing instead of failing.
        TractionView view = scope.getContext().getTractionView();
        if (view == null) return;

        // text defaults to true, which strips HTML from the message; text=false prints the HTML.
        boolean plaintext = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_TEXT, scope, null), true);
        if (view.hasViewError()) {
          out.print(plaintext ? StringUtil.HTML2PLAINTEXT.apply(view.getViewErrorMsg()) : view.getViewErrorMsg());
        }
    }
}
