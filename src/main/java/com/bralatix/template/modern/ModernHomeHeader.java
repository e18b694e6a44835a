/*
 * Front-page variant of ModernHeader: the section locator is printed without projects or a section
 * title, and the search scope select drops the "page" choice.
 */
package com.bralatix.template.modern;

import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.template.modern.html.modernHeader;

import java.io.IOException;

/** <p>Header for the front page.</p>
 */
@Deprecated
public class ModernHomeHeader extends ModernHeader
{

    public ModernHomeHeader(ViewAssembly assembly)
    {
        super(assembly);
    }

    @Override
    public void printSectionLocator(modernHeader mh) throws IOException
    {
        // Passing false and nulls gives a locator with no project set or section title.
        SectionLocator.print(out, "Front Page", false, null, null, urlgen);
    }


    /** Same as the parent's scope selector, without the "page" option. */
    @Override
    public void writeSearchScopeSelect(modernHeader mh) throws IOException
    {
        // If the cookie's scope is 2 (page), neither remaining option is marked selected.
        mh.writeSel(out, "hscope");
        if( jreq.getProjects().size() > 1 ) {
            mh.writeValOption(out, "section", sel(sc.searchScope == 1), "Current Projects");
        } else {
            mh.writeValOption(out, "section", sel(sc.searchScope == 1), "Current Project");
        }
        mh.writeValOption(out, "site", sel(sc.searchScope == 0), "All Projects");
        mh.writeAfterOptions(out);
        mh.writeAfterSel(out);
    }
}
