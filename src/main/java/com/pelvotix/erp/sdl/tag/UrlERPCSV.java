/*
 * Tag that prints a URL built from the request's original URL. Its type is set to the view
 * assembly's "csv_version_type" setting, and it is rendered with the "erpcsv" skin.
 */
package com.pelvotix.erp.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generates a URL that goes to an ERPCSV skin.
 */
public final class UrlERPCSV extends Tag{

    public UrlERPCSV(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        Context context = scope.getContext();
        String type = SimpleProperties.loadString(context.getViewAssembly().getConfiguration(), "csv_version_type", null);
        // Without a configured type, nothing is printed.
        if (type == null) {
            return;
        }
        // setType is applied to the result of copy() rather than to the context's URL object.
        TractionUrl url = context.getOriginalUrl().copy();
        url.setType(type);
        out.print(url.getUrlGenerator().skin("erpcsv"));
    }
}
