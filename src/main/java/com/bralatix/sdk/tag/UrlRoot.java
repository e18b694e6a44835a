/*
 * Prints the root path "/" fully qualified by the current URL generator. When the URL is not
 * already fully qualified, a default qualify mode is set on a copy of it first.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class UrlRoot extends Tag {

    public UrlRoot(
            Configuration      config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        //
        // Get URL generator.
        //
        TractionUrlGenerator urlgen =
            scope.getCurrentUrlGenerator();

        TractionUrl url = urlgen.getUrl(scope.getContext()).copy();

        if (!url.getFullyQualified()) {
            url.setFullyQualifyMode(getDefaultFullyQualifyMode(scope));
            urlgen = url.getUrlGenerator();
        }
        out.print(urlgen.fullyQualify("/"));
    }

    /**
     * Subclasses can override this to supply another mode for URLs that are not fully qualified.
     */
    protected int getDefaultFullyQualifyMode(Scope scope) {
        return 1;
    }
}
