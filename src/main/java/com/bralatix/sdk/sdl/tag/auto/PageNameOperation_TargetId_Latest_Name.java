package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generated class to resolve <tt>Name</tt> for <tt>current.PageNameOperation.TargetId.Latest</tt>.
 * <ul>
 *   <li>If {@link com.bralatix.sdk.PageNameOperation PageNameOperation.getTargetId().getLatest(Context)} can be resolved,
 *       write its <tt>getName()</tt> value to the output when not null.
 *   <li>Otherwise produce no output.
 * </ul>
 */
public final class PageNameOperation_TargetId_Latest_Name extends Tag {
    public PageNameOperation_TargetId_Latest_Name(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval (Scope scope, PrintWriter out) throws IOException {
        try {
            // The name is passed to write_if_not_null directly, without String.valueOf. That lets
            // a null name produce no output.
            write_if_not_null (out, scope.getVariable ("current.PageNameOperation", PageNameOperation.class).getTargetId().getLatest (scope.getContext()).getName());
        }
        catch (NullPointerException e) {
            // Null links before getName are logged here. This catch must precede the
            // RuntimeException catch to stay reachable.
            logMissingObjectWarning (scope, e);
        }
        catch (RuntimeException e) {
            logWarning (scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
