/*
 * Picks the HTML title once at construction from the main journal request and the view
 * configuration.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;

public class StandardTitles
	extends TitleProvider
{
	public static final String VIEWNAME_PROPERTY = "viewname";

	protected String htmltitle_;

	public StandardTitles(ViewAssembly assembly)
	{
		super(assembly);

		CJournalRequest jreq = getMainJournalRequest();
		Configuration viewConfig = viewConfig();

		// For a single-project request the title is the request's project display name plus the
		// viewname property if set, e.g. "Sales Calendar"; otherwise it is viewname, defaulting to
		// the configuration's name.
		if (jreq.getOnlyProject() != null && jreq.includesAllProjects() == false)
		{
			this.htmltitle_ = jreq.getProject().getDisplayName();

			String viewname = viewConfig.getProperty(VIEWNAME_PROPERTY);
			if (viewname != null)
			{
				this.htmltitle_ += " " + viewname;
			}
		}
		else
		{
			this.htmltitle_ = SimpleProperties.loadString(viewConfig, VIEWNAME_PROPERTY, viewConfig.getName());
		}
	}

	@Override
	public String getHtmlTitle()
	{
		return this.htmltitle_;
	}
}
