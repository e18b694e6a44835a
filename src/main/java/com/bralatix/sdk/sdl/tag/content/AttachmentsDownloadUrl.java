/*
 * Prints a "downloadfile" URL for the current entry, starting from the context's URL. It carries
 * the entry id and optionally an attachments type.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public final class AttachmentsDownloadUrl extends Tag {

    private final static String ATTR_ATTACHMENTS_TYPE = "attachmentsType";

    public AttachmentsDownloadUrl(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {

        Entry entry = scope.getCurrentEntry();
        // Without a current entry, only a warning is logged and nothing is printed.
        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return;
        }

        // create the appropriate type of URL
        TractionUrl url = scope.getContext().getUrl().copy();
        url.setType("downloadfile");

        // An exact entry is addressed by its own id and flagged "exact". Any other entry is
        // addressed by the id returned by getOriginal.
        if (entry.isExact()) {
            url.setParameter("entryid", entry.getTractionId().toString());
            url.putBooleanProperty("exact", true);
        } else {
            url.setParameter("entryid", entry.getTractionId().getOriginal().toString());
        }

        String attachmentsType = getAttributeValue(ATTR_ATTACHMENTS_TYPE, scope);
        // A missing or blank attribute adds no attachmentsType parameter to the URL.
        if (StringUtils.isNotBlank(attachmentsType)) {
            url.setParameter("attachmentsType", attachmentsType);
        }

        out.print(url);
    }

}
