package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generated class to resolve <tt>SectionId</tt> for <tt>current.PageNameOperation.TargetId.Latest</tt>.
 * <ul>
 *   <li>If {@link com.bralatix.sdk.PageNameOperation PageNameOperation.getTargetId().getLatest(Context)} can be resolved,
 *       write its <tt>getSectionId()</tt> value to the output when not null.
 *   <li>Otherwise produce no output.
 * </ul>
 */
public final class PageNameOperation_TargetId_Latest_SectionId extends Tag {
    public PageNameOperation_TargetId_Latest_SectionId(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval (Scope scope, PrintWriter out) throws IOException {
        try {
            // The section id is passed to write_if_not_null directly, without String.valueOf. That
            // lets a null section id produce no output.
            write_if_not_null (out, scope.getVariable ("current.PageNameOperation", PageNameOperation.class).getTargetId().getLatest (scope.getContext()).getSectionId());
        }
        catch (NullPointerException e) {
            // Null links before getSectionId land here. This catch must precede the
            // RuntimeException catch to compile.
            logMissingObjectWarning (scope, e);
        }
        catch (RuntimeException e) {
            logWarning (scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
