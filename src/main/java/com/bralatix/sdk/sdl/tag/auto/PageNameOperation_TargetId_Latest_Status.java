package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generated class to resolve <tt>Status</tt> for <tt>current.PageNameOperation.TargetId.Latest</tt>.
 * <ul>
 *   <li>If {@link com.bralatix.sdk.PageNameOperation PageNameOperation.getTargetId().getLatest(Context)} can be resolved,
 *       write its <tt>getStatus(Context)</tt> value to the output.
 *   <li>Otherwise produce no output.
 * </ul>
 */
public final class PageNameOperation_TargetId_Latest_Status extends Tag {
    public PageNameOperation_TargetId_Latest_Status(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval (Scope scope, PrintWriter out) throws IOException {
        try {
            // getStatus takes the scope context, like getLatest. Its result is written as
            // String.valueOf text.
            write_if_not_null (out, String.valueOf (scope.getVariable ("current.PageNameOperation", PageNameOperation.class).getTargetId().getLatest (scope.getContext()).getStatus (scope.getContext())));
        }
        catch (NullPointerException e) {
            // A null variable, target id or latest object is logged here and nothing is written.
            // This catch must precede the RuntimeException catch.
            logMissingObjectWarning (scope, e);
        }
        catch (RuntimeException e) {
            logWarning (scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
