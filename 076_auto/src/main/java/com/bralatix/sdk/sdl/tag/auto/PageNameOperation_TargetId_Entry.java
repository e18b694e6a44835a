package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generated class to resolve <tt>Entry</tt> for <tt>current.PageNameOperation.TargetId</tt>.
 * <ul>
 *   <li>If {@link com.bralatix.sdk.PageNameOperation PageNameOperation.getTargetId()} can be resolved,
 *       write its <tt>getEntry()</tt> value to the output.
 *   <li>Otherwise produce no output.
 * </ul>
 */
public final class PageNameOperation_TargetId_Entry extends Tag {
    @Override
    public final void eval (Scope scope, PrintWriter out) throws IOException {
        try {
            // A null anywhere in the chain skips the write entirely. The getEntry result is turned
            // into text before write_if_not_null sees it.
            write_if_not_null (out, String.valueOf (((PageNameOperation) scope.getVariable ("current.PageNameOperation", PageNameOperation.class)).getTargetId().getEntry()));
        }
        catch (NullPointerException e) {
            // This catch stays ahead of the RuntimeException catch, because Java rejects a catch
            // for a subclass placed after its superclass.
            logMissingObjectWarning (scope, e);
        }
        catch (RuntimeException e) {
            logWarning (scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
