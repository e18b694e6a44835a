/*
 * Plugs the current document lookup into the ScopeHasCurrent base by overriding getCurrent, which
 * delegates to Entries.getCurrentDocument for the given scope.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.Document;

public final class ScopeHasDocument extends ScopeHasCurrent<Document>
{
    public ScopeHasDocument(Configuration config)
    {
        super(config);
    }

    @Override
    protected final Document getCurrent(Scope scope)
    {
        return Entries.getCurrentDocument(scope);
    }

}
