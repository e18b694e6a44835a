package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Gets a value indicating that this page name is entry unlocked.
 */
public final class PageName_EntryUnlocked extends BooleanTag
{
    /**
     * Creates a new <code>PageName_EntryUnlocked</code> instance.
     * 
     * @param configuration
     *            The SDK configuration information for this class
     */
    public PageName_EntryUnlocked(final Configuration configuration)
    {
        super(configuration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isTrue(final Scope scope)
    {
        // The unlocked state comes from its own getter, isEntryUnlocked, and is not computed as
        // the negation of the locked tag. The literal false is passed as the helper's third
        // argument.
        return isTrueWithDefaultErrorHandling(scope, () -> {
            return scope.getCurrent(PageName.class).isEntryUnlocked();
        },
                false);
    }
}
