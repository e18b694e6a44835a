/*
 * Writes the title of the current file's proxy to the output through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_Proxy_Title extends Tag {
    public final void eval (Scope s, PrintWriter out) throws IOException {
        try {
            write_if_not_null (out, s.getCurrentFile().getProxy().getTitle());
        }
        catch (NullPointerException e) {
            logMissingObjectWarning (s, e);
        }
        catch (RuntimeException e) {
            // Listed after the NullPointerException handler, so null lookups get the
            // missing-object warning rather than this generic one.
            logWarning (s, e, "Unexpected SDL tag evaluation error");
        }
    }
}
