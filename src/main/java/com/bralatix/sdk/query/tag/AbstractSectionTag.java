/*
 * Makes the subclass's section the scope's current section and reports true; a null section gives
 * false and leaves the scope unchanged.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.view.Section;

public abstract class AbstractSectionTag extends BooleanScopeTag
{

    public AbstractSectionTag(Configuration pConfig)
    {
        super(pConfig);
    }

    protected abstract Section getSection(Scope pScope);

    @Override public final boolean isTrue(Scope pScope)
    {
        Section section = getSection(pScope);
        if (section == null) return false;

        pScope.setCurrentSection(section);
        return true;
    }
    
}
