package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/*** 
 * Outputs the name of the IconConfig entry associated with the
 * attachment at the current scope.
 */
public final class Attachment_IconConfig_Name extends Tag
{
    public Attachment_IconConfig_Name(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // A missing attachment or IconConfig is logged as a missing object; a null name writes
            // nothing and logs nothing.
            write_if_not_null(out,
                scope.getCurrentAttachment().getIconConfig().getName());
        } // try
        catch (NullPointerException ex)
        {
            logMissingObjectWarning(scope, ex);
        } // catch
        catch (RuntimeException ex)
        {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        } // catch
	} // eval
} // Attachment_IconConfig_Name
