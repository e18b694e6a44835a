package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generated class to resolve <tt>Latest</tt> for <tt>current.PageNameOperation.TargetId</tt>.
 * <ul>
 *   <li>If {@link com.bralatix.sdk.PageNameOperation PageNameOperation.getTargetId()} can be resolved,
 *       write its <tt>getLatest(Context)</tt> value to the output.
 *   <li>Otherwise produce no output.
 * </ul>
 */
public final class PageNameOperation_TargetId_Latest extends Tag {
    public PageNameOperation_TargetId_Latest(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval (Scope scope, PrintWriter out) throws IOException {
        try {
            // getLatest takes the scope context. Whatever object it returns is written as its
            // String.valueOf text.
            write_if_not_null (out, String.valueOf (scope.getVariable ("current.PageNameOperation", PageNameOperation.class).getTargetId().getLatest (scope.getContext())));
        }
        catch (NullPointerException e) {
            // A null variable or target id, or a null thrown inside getLatest, is logged here as a
            // missing object and nothing is written.
            logMissingObjectWarning (scope, e);
        }
        catch (RuntimeException e) {
            // All other runtime failures are logged with a generic message, and the template
            // output stays empty.
            logWarning (scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
