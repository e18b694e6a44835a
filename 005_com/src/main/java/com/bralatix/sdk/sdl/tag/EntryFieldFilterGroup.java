package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.EntryField;

/**
 * The <b>EntryFieldFilterGroup</b> SDL tag
 * is true if the {@link EntryField} in scope has a filter group
 * configuration, which is then made the current property source
 * for the tag's children.
 *
 */
public final class EntryFieldFilterGroup
    extends    BooleanScopeTag
{
    public EntryFieldFilterGroup(Configuration config)
    {
        super(config);
    }

    @Override
    public final boolean isTrue ( Scope scope
                                )
    {
        EntryField field = EntryFieldTag.getCurrentEntryField(scope);
        if ( field == null )
        {
            return false;
        }

        // A field without a filter group leaves the property source unchanged and makes the tag
        // FALSE.
        Configuration groupConfig = field.getFilterGroup();
        if ( groupConfig == null )
        {
            return false;
        }

        /* Make the filter group configuration the
         * active GetProperty so that property provider
         * tags can read it.
         */
        PropertyProvider.setCurrentGetProperty(scope,groupConfig);

        return true;
    }
}
