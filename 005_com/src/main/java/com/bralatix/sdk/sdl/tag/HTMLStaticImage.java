/*
 * Renders an image by handing the url, size, alt, title and extra attributes gathered by
 * HTMLImage.eval(Scope, PrintWriter) to the current context's IncludeManager, instead of printing
 * the img tag directly.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionPrintWriter;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.IncludeManager;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Renders images which have static data sources through the current IncludeManager.
 */
public class HTMLStaticImage extends HTMLImage {
    public HTMLStaticImage(Configuration config) {
        super(config);
    }


    /**
     * Replacing the base method also drops its early return on a null url, so a null url still
     * reaches includeImage.
     */
    @Override
    protected void eval(Scope s, PrintWriter out, String url, int width, int height,
            String alt, String title, String other) throws IOException {
        IncludeManager im = s.getContext().getIncludeManager();
        im.includeImage(new TractionPrintWriter(out),url, width, height, alt, title, other);
    }
}
