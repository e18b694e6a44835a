package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generated class to resolve <tt>DomId</tt> for <tt>current.PageNameOperation.TargetId.Latest</tt>.
 * <ul>
 *   <li>If {@link com.bralatix.sdk.PageNameOperation PageNameOperation.getTargetId().getLatest(Context)} can be resolved,
 *       write its <tt>getDomId()</tt> value to the output when not null.
 *   <li>Otherwise produce no output.
 * </ul>
 */
public final class PageNameOperation_TargetId_Latest_DomId extends Tag {
    public PageNameOperation_TargetId_Latest_DomId(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval (Scope scope, PrintWriter out) throws IOException {
        try {
            // Unlike most sibling tags, the DomId value is passed to write_if_not_null directly,
            // without String.valueOf. That lets a null DomId produce no output.
            write_if_not_null (out, scope.getVariable ("current.PageNameOperation", PageNameOperation.class).getTargetId().getLatest (scope.getContext()).getDomId());
        }
        catch (NullPointerException e) {
            // Null links before getDomId land here and are logged. This catch must stay ahead of
            // the RuntimeException catch.
            logMissingObjectWarning (scope, e);
        }
        catch (RuntimeException e) {
            logWarning (scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
