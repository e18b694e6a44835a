/*
 * Loops over page names. getTractionIterator delegates to the subclass's getPageNameIterator, and
 * modifyScope makes each name the current PageName in the loop scope for that pass.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TractionIteratorLoopTag;

/**
 * Base class for tags which return a list of page names.
 */
public abstract class AbstractPageNamesTag extends TractionIteratorLoopTag<PageName, PageNameIterator>
{

    public AbstractPageNamesTag(Configuration pConfig)
    {
        super(pConfig);
    }

    @Override
    protected void modifyScope(Scope pScope, TractionIterator.Provider<PageName, PageNameIterator> pIterProv, PageName pValue, int pLoopCount)
    {
        pScope.setCurrent(PageName.class, pValue);
    }

    protected abstract PageNameIterator getPageNameIterator(Scope pScope);

    @Override
    protected final PageNameIterator getTractionIterator(Scope pParent, Scope pLocalScope)
    {
        // Only the parent scope is handed over, so the subclass reads attributes and current
        // objects from the enclosing scope; the local loop scope is ignored.
        return getPageNameIterator(pParent);
    }
    
    
}
