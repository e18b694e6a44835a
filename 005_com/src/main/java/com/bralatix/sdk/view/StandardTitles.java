/*
 * Builds the view's HTML title once, in init, and returns it unchanged afterwards.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.IOException;

public class StandardTitles extends TitleProvider
{
	public static final String VIEWNAME_PROPERTY = "viewname";

	/**
	 * Stays null until init has run.
	 */
	protected String htmltitle_ = null;

	public StandardTitles()
	{
	}

	@Override
	public void init( Context context )
	{
		super.init( context );
		Configuration config = context.getViewAssembly().getConfiguration();
		CJournalRequest jreq = context.getTractionView().getMainJournalRequest();

		// With no single project, or with all projects included, the title is the "viewname"
		// property, falling back to the configuration name.
		if (    context.getDefaultJournalRequest().getOnlyProject() == null
			 || context.getDefaultJournalRequest().includesAllProjects() )
		{
			/* we're viewing the entire session */
			htmltitle_ = SimpleProperties.loadString( config, VIEWNAME_PROPERTY, config.getName() );
		}
		else
		{
			// Otherwise the project name comes first, with the view name after a space: project
			// "Sales" with viewname "Tasks" gives "Sales Tasks".
			htmltitle_ = jreq.getProject().getDisplayName();
			String viewname = config.getProperty( VIEWNAME_PROPERTY );
			if ( viewname != null )
			{
				htmltitle_ = htmltitle_ + " " + viewname;
			}
		}
	}

	@Override
	public String getHtmlTitle() throws IOException
	{
		return htmltitle_;
	}
}
