/*
 * Writes the URL of the scope's current label, built with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Url on Label(label)
public final class Label_Url extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try	{
            write_if_not_null(out, (scope.getCurrentLabel()).getUrl(scope.getCurrentUrlGenerator()));
        } catch (NullPointerException e) {
            // Both a missing label and a missing generator result that causes a null dereference
            // are reported here.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
