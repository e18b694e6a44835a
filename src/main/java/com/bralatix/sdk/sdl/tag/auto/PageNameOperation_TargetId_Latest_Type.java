package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generated class to resolve <tt>Type</tt> for <tt>current.PageNameOperation.TargetId.Latest</tt>.
 * <ul>
 *   <li>If {@link com.bralatix.sdk.PageNameOperation PageNameOperation.getTargetId().getLatest(Context)} can be resolved,
 *       write its <tt>getType()</tt> value to the output.
 *   <li>Otherwise produce no output.
 * </ul>
 */
public final class PageNameOperation_TargetId_Latest_Type extends Tag {
    public PageNameOperation_TargetId_Latest_Type(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval (Scope scope, PrintWriter out) throws IOException {
        try {
            // getType is read without a context and converted with String.valueOf before the
            // write. Any null at an earlier step skips output.
            write_if_not_null (out, String.valueOf (scope.getVariable ("current.PageNameOperation", PageNameOperation.class).getTargetId().getLatest (scope.getContext()).getType()));
        }
        catch (NullPointerException e) {
            // Keep this catch before the RuntimeException catch, because Java rejects a subclass
            // catch after its superclass.
            logMissingObjectWarning (scope, e);
        }
        catch (RuntimeException e) {
            logWarning (scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
