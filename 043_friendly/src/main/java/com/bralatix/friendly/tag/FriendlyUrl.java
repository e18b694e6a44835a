/*
 * Template tag that prints a fully qualified link, preferring the pretty URL registered for
 * sectionid, then the pretty URL for ugly, then ugly itself.
 */
package com.bralatix.friendly.tag;

import com.bralatix.friendly.FriendlyUrlRedirectSupplier;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class FriendlyUrl extends Tag {

    @Override
    public void eval(final Scope scope, final PrintWriter out) throws IOException {
        final String sectionId = getAttributeValue("sectionid", scope, null);
        final String ugly = getAttributeValue("ugly", scope, null);
        final FriendlyUrlRedirectSupplier redirects = FriendlyUrlRedirectSupplier.getInstance();
        String url = null;
        if (sectionId != null) {
            url = redirects.getPrettyFromSectionId(sectionId);
        }
        // A sectionid with no mapping still falls back to ugly.
        if (url == null && ugly != null) {
            url = redirects.getPrettyFromUgly(ugly);
            if (url == null)
                url = ugly;
        }
        // Nothing is printed when neither attribute is given, or when only an unmapped sectionid
        // is given.
        if (url != null)
            out.print(scope.getCurrentUrlGenerator().fullyQualify(url));
    }

}
