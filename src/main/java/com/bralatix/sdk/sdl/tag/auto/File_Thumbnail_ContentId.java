/*
 * Writes the content id of the current file's thumbnail, picked using the current journal request,
 * through write_if_not_null, and logs warnings instead of propagating runtime errors raised while
 * evaluating.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_Thumbnail_ContentId extends Tag {
    public File_Thumbnail_ContentId(Configuration configuration) {
        super(configuration);
    }

    public final void eval (Scope s, PrintWriter out) throws IOException {
        try {
            write_if_not_null (out, s.getCurrentFile().getThumbnail (s.getCurrentJournalRequest()).getContentId());
        }
        catch (NullPointerException e) {
            // A null current file or thumbnail makes the chained call throw here, so it is
            // reported as a missing object rather than stopping template output.
            logMissingObjectWarning (s, e);
        }
        catch (RuntimeException e) {
            logWarning (s, e, "Unexpected SDL tag evaluation error");
        }
    }
}
