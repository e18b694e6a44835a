/*
 * Makes the subclass's page name current in the scope under the PageName.class key and reports
 * true; a null name gives false and leaves the scope unchanged.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public abstract class AbstractPageNameTag extends BooleanScopeTag
{

    public AbstractPageNameTag(Configuration pConfig)
    {
        super(pConfig);
    }

    @Override
    public final boolean isTrue(Scope pScope)
    {
        PageName pageName = getPageName(pScope);
        if (pageName != null) {
            pScope.setCurrent(PageName.class, pageName);
            return true;
        }
        return false;
    }
    
    protected abstract PageName getPageName(Scope pScope);

}
