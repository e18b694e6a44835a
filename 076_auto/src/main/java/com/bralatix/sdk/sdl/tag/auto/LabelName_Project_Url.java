/*
 * Writes the URL of the project that owns the scope's current.LabelName, produced by the scope's
 * current URL generator; it differs from the permalink tag only in calling getUrl.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *@sdl-tag
 *  description: Displays the label name's project's temporary URL.
 *@end
 */
public final class LabelName_Project_Url
extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            write_if_not_null(out, ((LabelName) scope.getVariable("current.LabelName", LabelName.class)).getProject().getUrl(scope.getCurrentUrlGenerator()));
        }
        catch(NullPointerException exception) {
            // A null label name or project, or anything else dereferenced in the chain, is logged
            // here rather than thrown.
            logMissingObjectWarning(scope, exception);
        }
        catch(RuntimeException exception) {
            logWarning(scope, exception, "Unexpected SDL tag evaluation error");
        }
    }
}
