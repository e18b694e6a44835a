package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.SectionsUtil;
import com.bralatix.sdk.view.Section;
import com.tractionsoftware.commons.util.ArraysUtil;

import java.util.Iterator;

/**
 * This tag simply loops over the sections configured for the
 * default page.
 *
 */
public class NewspageSections extends SectionsTag {
    public NewspageSections(Configuration config)
    {
        super(config);
    }

    
    /**
     * Loops over the sections for the
     * Newspage 
     */
    protected final Iterator<? extends Section> getSections(Scope scope)
    {
        // The sections array is wrapped in an iterator for SectionsTag.
        return ArraysUtil.iterator( SectionsUtil.getNewspageSections(scope.getContext(), this.getProject(scope)));
    }
    
    protected Project getProject(Scope scope)
    {
        // Uses the default project for this tag, not the one from the request.
        return getDefaultProject(this, scope);
    }
}
