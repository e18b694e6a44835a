package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generated class to resolve <tt>Fqid</tt> for <tt>current.PageNameOperation.TargetId</tt>.
 * <ul>
 *   <li>If {@link com.bralatix.sdk.PageNameOperation PageNameOperation.getTargetId()} can be resolved,
 *       write its <tt>getFqid()</tt> value to the output.
 *   <li>Otherwise produce no output.
 * </ul>
 */
public final class PageNameOperation_TargetId_Fqid extends Tag {
    @Override
    public final void eval (Scope scope, PrintWriter out) throws IOException {
        try {
            // The getFqid result passes through String.valueOf before the write. A null variable
            // or target id skips output and is logged instead.
            write_if_not_null (out, String.valueOf (((PageNameOperation) scope.getVariable ("current.PageNameOperation", PageNameOperation.class)).getTargetId().getFqid()));
        }
        catch (NullPointerException e) {
            // This catch must precede the RuntimeException catch. A subclass catch after its
            // superclass is a compile error.
            logMissingObjectWarning (scope, e);
        }
        catch (RuntimeException e) {
            logWarning (scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
