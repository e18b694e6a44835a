package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.sdl.tag.content.EntryFieldTag;

/**
 * Provides the configuration for the {@link EntryField} that is
 * in the current scope.
 *
 */
public final class EntryFieldConfigProvider
    implements ConfigProvider
{

    @Override
    public final GetProperty getConfig ( Tag tag, Scope scope )
    {
        EntryField entryField = EntryFieldTag.getCurrentEntryField(scope);
        if ( entryField == null )
        {
            return null;
        }
        // This is the configuration of whichever EntryField an enclosing tag last placed in scope.
        return entryField.getConfiguration();
    }
}
