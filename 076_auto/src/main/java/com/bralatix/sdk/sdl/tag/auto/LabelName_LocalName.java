package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *@sdl-tag
 *  description: Displays the label name's local name. This does not include the project name prefix.
 *@end
 */
public final class LabelName_LocalName
extends Tag
{
    /**
     * Writes the local name, which has no project prefix. Failures only log warnings and never
     * reach the caller, so template output simply omits the value.
     */
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            write_if_not_null(out, ((LabelName) scope.getVariable("current.LabelName", LabelName.class)).getLocalName());
        }
        catch(NullPointerException exception) {
            logMissingObjectWarning(scope, exception);
        }
        catch(RuntimeException exception) {
            logWarning(scope, exception, "Unexpected SDL tag evaluation error");
        }
    }
}
