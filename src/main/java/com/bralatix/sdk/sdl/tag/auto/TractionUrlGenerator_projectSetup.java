/*
 * Writes the project-setup text from the scope's current URL generator for the page named by the
 * tag's page attribute, supplied through writeNonEmptyWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class TractionUrlGenerator_projectSetup
                                     extends Tag
{
    public TractionUrlGenerator_projectSetup(Configuration sharedConfiguration) {
        super(sharedConfiguration);
    }
    
    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
    public final void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope,out,() -> {
            // Without a page attribute the default "settings" is used, so the call becomes
            // projectSetup("settings"); page="users" gives projectSetup("users").
            return scope.getCurrentUrlGenerator().projectSetup(getAttributeValue("page", scope, "settings"));
        });
    }
}
