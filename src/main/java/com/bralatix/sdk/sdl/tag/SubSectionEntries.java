/*
 * Narrows the inherited section entries to the subsection stored in the scope variable
 * current.SubSection, appending its title and combining its search with the inherited one.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.SubSection;
import com.bralatix.sdk.sdl.tag.content.SectionEntries;

public class SubSectionEntries extends SectionEntries
{
	public SubSectionEntries(Configuration config)
	{
		super(config);
	}


	private SubSection subsection(Scope scope)
	{
		return (SubSection) scope.getVariable("current.SubSection");
	}

	@Override
	public String getTitle(Scope scope)
	{
		String title = super.getTitle(scope);
		title += " | " + subsection(scope).getTitle();
		return title;
	}

	@Override
	public String getSearch(Scope scope)
	{
		String search = super.getSearch(scope);
		if (search != null && search.length() > 0)
		{
			// Inherited a with subsection b gives (a) and (b), keeping each side grouped.
			search = "(" + search + ") and (" + subsection(scope).getSearch() + ")";
		}
		else
		{
			// A null or empty inherited search falls back to the subsection's search alone.
			search = subsection(scope).getSearch();
		}
		return search;
	}

	@Override
	public boolean getReportSearchExceptions()
	{
		return false;
	}

}
