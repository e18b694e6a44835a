/*
 * Home page titles built from the journal's front-page properties and the default journal
 * request's target sections. The HTML title is the front-page title, with " > " and the section
 * title appended when one is found. The page title prefers that section title, then the front-page
 * name or title as enabled by view configuration flags, and otherwise null.
 */
package com.bralatix.view;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.ViewAssembly;

public class HomeTitles extends TitleProvider
{

	public HomeTitles(ViewAssembly assembly)
	{
	   super(assembly);
	}
	
	@Override
	public String getHtmlTitle()
	{   	
		String ret = context.getJournal().getJournalProperties().getFrontpageTitle();
		String loc = getSingleTargetSectionTitle(context);
		// For example, "Welcome" becomes "Welcome > News" when a target section titled "News" is
		// found.
		if (loc != null) ret += " > " + loc;
		return ret;
	}
	
	
	/**
	 * @return section title, if there is a single target section, else <code>null</code>
	 * */
	public static final String getSingleTargetSectionTitle(Context context)
	{
		Section s = getSingleTargetSection(context);
		return s == null ? null : s.getTitle();
	}
	
	
	/**
	 * @return section, if there is a single target section, else <code>null</code>
	 * */
	public static final Section getSingleTargetSection(Context context)
	{
		// With no target sections, null is returned without consulting getOnly.
		if (context.getDefaultJournalRequest().hasTargetSections()) {return context.getDefaultJournalRequest().getTargetSections().getOnly();}
		else {return null;}
	}
		
	@Override
	public String getPageTitle()
	{   	
		// Order matters: a section title beats both flags, and the name flag is checked before the
		// title flag.
		String targetSectionTitle = getSingleTargetSectionTitle(context);
		if (targetSectionTitle != null) {return targetSectionTitle;}
		else if (pageTitleUseFrontpageName()) {return context.getJournal().getJournalProperties().getFrontpageName();}
		else if (pageTitleUseFrontpageTitle()) {return context.getJournal().getJournalProperties().getFrontpageTitle();}
		else {return null;}
	}

	
	/**
	 * Both flags default to false, so without configuration the page title is null when no section
	 * title is found.
	 */
	private final boolean pageTitleUseFrontpageName() {return SimpleProperties.loadBoolean(context.getViewAssembly().getConfiguration(), "pagetitle_use_frontpage_name", false);}
	private final boolean pageTitleUseFrontpageTitle() {return SimpleProperties.loadBoolean(context.getViewAssembly().getConfiguration(), "pagetitle_use_frontpage_title", false);}
	
	/**
	 * Refuses URL parameter overrides, so these titles always come from the journal and the
	 * configuration.
	 */
	@Override
	public boolean allowsURLParameterOverride() {return false;}
	
}
