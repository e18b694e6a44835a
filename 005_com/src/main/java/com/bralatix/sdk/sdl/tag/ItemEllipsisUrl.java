package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Tag to generate the URL for an ellipsis, if current Item is an ellipsis.
 * If there is no current ellipsis, or the current scope has no current
 * item, a "#" is generated.
 */
public class ItemEllipsisUrl extends Tag {
    public ItemEllipsisUrl(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope s, PrintWriter out) throws IOException {
        // "#" is the fallback for no item or a non-ellipsis item, so the output is always a usable
        // href.
        String url = "#";
        Item i = s.getCurrentItem();
        if (i != null) {
            TractionId toSkip = i.showEllipses();
            if (toSkip != null) {
                // The ellipsis URL is built from the TractionId to skip, as returned by
                // showEllipses.
                url = s.getCurrentUrlGenerator().ellipsis(toSkip);
            }
        }
        out.print(url);
    }
}
