package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generated class to resolve <tt>Id</tt> for <tt>current.PageNameOperation.TargetId</tt>.
 * <ul>
 *   <li>If {@link com.bralatix.sdk.PageNameOperation PageNameOperation.getTargetId()} can be resolved,
 *       write its <tt>getId()</tt> value to the output.
 *   <li>Otherwise produce no output.
 * </ul>
 */
public final class PageNameOperation_TargetId_Id extends Tag {
    @Override
    public final void eval (Scope scope, PrintWriter out) throws IOException {
        try {
            // getId is read without a context. Its value is turned into text before
            // write_if_not_null, and any null link skips output.
            write_if_not_null (out, String.valueOf (((PageNameOperation) scope.getVariable ("current.PageNameOperation", PageNameOperation.class)).getTargetId().getId()));
        }
        catch (NullPointerException e) {
            // This catch must stay before the RuntimeException catch, or the code would not
            // compile.
            logMissingObjectWarning (scope, e);
        }
        catch (RuntimeException e) {
            logWarning (scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
