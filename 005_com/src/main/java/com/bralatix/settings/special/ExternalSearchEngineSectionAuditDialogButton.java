/*
 * Keeps a button out of the scope when the server has no search engines at all, and otherwise
 * leaves the decision to the ordinary Button scope handling.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.settings.Button;

//CHECKSTYLE:JAVADOC:OFF
public final class ExternalSearchEngineSectionAuditDialogButton extends Button
{
    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean modifyScope(Scope scope)
    {
        // With an empty engine list, the superclass scope setup is skipped entirely.
        if (ServerConfiguration.getInstance().getSearchFactory().getAllSearchEngines().isEmpty())
        {
            return false;
        }
        return super.modifyScope(scope);
    }
}
