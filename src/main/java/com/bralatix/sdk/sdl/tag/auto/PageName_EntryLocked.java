package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Gets a value indicating that this page name is entry locked.
 */
public final class PageName_EntryLocked extends BooleanTag
{
    /**
     * Creates a new <code>PageName_EntryLocked</code> instance.
     * 
     * @param configuration
     *            The SDK configuration information for this class
     */
    public PageName_EntryLocked(final Configuration configuration)
    {
        super(configuration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isTrue(final Scope scope)
    {
        // The locked check runs only when the helper calls the supplier. This tag reads
        // isEntryLocked directly; it does not derive its answer from the unlocked tag.
        return isTrueWithDefaultErrorHandling(scope, () -> {
            return scope.getCurrent(PageName.class).isEntryLocked();
        },
                false);
    }
}
