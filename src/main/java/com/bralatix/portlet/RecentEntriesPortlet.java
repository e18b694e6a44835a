/*
 * Lists recent entries, scoped to the current project or to all projects as configured;
 * getDefaultMaxEntries supplies 4 as its default entry limit. init reads the title, subtitle and
 * project scope, then builds the journal request, which may also settle the scope, before the
 * default titles are made from it. Every entry fetch reuses that one request.
 */
package com.bralatix.portlet;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.config.ConfigStore;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.view.portlet.EntryListPortlet;
import com.bralatix.sdk.view.portlet.PortletContext;

import java.io.IOException;

/**
 * The recent entries portlet.
 */
@Deprecated
public class RecentEntriesPortlet extends EntryListPortlet {
	/**
	 * max number of entries to display on the recent entries portlet
	 */
	public static final int	MAX_RECENT_ENTRIES = 4;

	public static final String KEY_PROJECTS = "projectset";

	/**
	 * SINGLE is resolved in modify_journal_request to CURRENT when the request covers one project,
	 * and to ALL otherwise.
	 */
	public static final int PROJECTS_SINGLE = 1;
	public static final int PROJECTS_CURRENT = 2;
	public static final int PROJECTS_ALL = 3;

	/**
	 * The configured values for this portlet.
	 */
	public String title_;
	public String subtitle_;
	public JournalRequest jreq_;
	public int projects_;

	@Override
	public void init(PortletContext pcontext,
			ConfigStore properties,
			String rendersize)
	{
		super.init(pcontext,
				properties,
				rendersize);

		title_ = properties.getString("title");
		subtitle_ = properties.getString("subtitle");
		projects_ = properties.getInt(KEY_PROJECTS);
		// A value of -1 is taken as no choice and becomes CURRENT.
		if (projects_ == -1) {
			projects_ = PROJECTS_CURRENT;
		}

		// Must precede createDefaultTitle, which reads both jreq_ and the projects_ value this
		// call may rewrite.
		jreq_ = modify_journal_request(properties, pcontext.getContext().getDefaultJournalRequest());
		if (title_ == null) {
			title_ = createDefaultTitle();
		}
		if (subtitle_ == null) {
			subtitle_ = createDefaultSubTitle();
		}
	}

	/**
	 * Should the portlet display
	 */
	@Override
	public boolean shouldDisplay()
	{
		return maxentries_ != 0;
	}

	public JournalRequest modify_journal_request(ConfigStore properties, CJournalRequest jrequest)
	{
		JournalRequest jreq = jrequest.copy();
		jreq.setEntryFormat(new RecentEntryFormat());
		jreq.setSearchActive(false);
		jreq.setMinResults(minentries_);
		jreq.setMaxResults(maxentries_);

		// Side effect: this rewrites projects_, so SINGLE on a one-project request leaves
		// projects_ as CURRENT.
		if (projects_ == PROJECTS_SINGLE) {
			if (jreq.isSingleProject()) {
				projects_ = PROJECTS_CURRENT;
			} else{
				projects_ = PROJECTS_ALL;
			}
		}
		// For ALL the copied project list is set to null; any other scope keeps the default
		// request's projects.
		if (projects_ == PROJECTS_ALL) {
			jreq.setProjects(null);
		}

		return jreq;
	}
	
	@Override
	public int getDefaultMaxEntries()
	{
		// override - the recent entries portlet has a special default
		return MAX_RECENT_ENTRIES;
	}
	
	@Override
	public CJournalRequest getJournalRequest()
	{
		return jreq_;
	}
	
	@Override
	public String getTitle()
	{
		return title_;
	}

	@Override
	public String getTitleLink()
	{
		return pcontext.getContext().getUrl().getUrlGenerator().view("rchron");
	}

	@Override
	public String getSubTitle()
	{
		return subtitle_;
	}

	@Override
	public String getSubTitleLink()
	{
		return null;
	}

	@Override
	public EntryIterator subclass_get_entries()
	{
		return pcontext.getContext().getJournal().getEntries(this.jreq_);
	}

	@Override
	public void generate()
	throws IOException
	{
		pcontext.getPortletAssembly().getPortletPrinter().printPortlet(rendersize);
	}
	
	public String createDefaultTitle()
	{
		String ret = null;
		
		if (projects_ == PROJECTS_ALL) {
			ret = "Recent Entries";
		} else {
			CJournalRequest jreq = jreq_;
			// Example: scope CURRENT on a single project named Docs gives "Recent Docs Entries"; a
			// multi-project request gets the generic title.
			if (jreq.isSingleProject()) {
				ret = "Recent "+jreq.getProject().getName()+" Entries";
			} else {
				ret = "Recent Entries";
			}
		}
		return ret;
	}
	
	public String createDefaultSubTitle()
	{
		return null;
	}
}
