/*
 * Writes a breadcrumb trail made of up to three parts picked by the letters in the "parts"
 * attribute (default "ABC"). Part A links to the user's start page and to the journal front page,
 * part B lists the projects in focus, and part C prints the section title. Parts are joined by the
 * spacer attribute (default " > "). When the view's locator.frontpage property is true, output
 * stops after part A. The project list is cut short with "..." once fit finds the running length
 * of display names too long.
 */
package com.bralatix.sdk.view.tag;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class Locator extends Tag
{
	private static final String SPACER = "spacer";
	
	private static final String FRONTPAGENAME = "locator.frontpage.name";
	private static final String STARTPAGENAME = "locator.startpage.name";
	private static final String LINKCLASS = "linkclass";
	
	private static final String HOMEALONE = "locator.frontpage";
	private static final String USE_ENTRY_PROJECTS = "locator.useentryprojects";
	
	private static final String ATTR_PARTS = "parts";
	
	/**
	 * Soft limit, in characters, on the summed display-name lengths in part B; separators are not
	 * counted.
	 */
	private static final int MAX_PROJECT_LIST_LEN = 60; // this is a strategy for crude autotruncation
	
	/**
	 * Tolerance around MAX_PROJECT_LIST_LEN within which one more name may still be added.
	 */
	private static final int LEEWAY = 5;
	
	/**
	 * Returns the new running length len + cur, or -1 to stop; -1 stays -1. Going past 60 is
	 * allowed only if len was under 55 and the sum is under 65. Example: len 50, cur 12 gives 62
	 * (kept); then cur 3 gives 65 with len 62, so -1.
	 */
	public static final int fit(int len, int cur) 
	{
		if (len == -1) 
		{
			return -1;
		}
		
		int after = len + cur;
		if (after > MAX_PROJECT_LIST_LEN)
		{
			return (len < (MAX_PROJECT_LIST_LEN - LEEWAY))
				&& (after < (MAX_PROJECT_LIST_LEN + LEEWAY))
				? after
			    : -1;
		}
		
		return after;
	}
	
	/**
	 * Links the name to the project view only when the user has READ permission on it; otherwise
	 * prints the name as escaped literal text.
	 */
	private static final void writeProject(Context context, PrintWriter out, 
			TractionUrlGenerator urlgen, Project project, String projectText, final Map<String, String> linkAttributes)
	{
		if (context.getSecurityManager().checkPermissionQ(project, Permission.READ)) 
		{
			HtmlUtil.printLink(out, urlgen.view("np", project), projectText, linkAttributes);
		}
		else 
		{
			out.print(HtmlUtil.getLiteralText(projectText));
		}
	}
	
	public Locator(Configuration config)
	{
		super(config);
	}
	
	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException
	{
		final TractionUrlGenerator urlgen = scope.getCurrentUrlGenerator();
		final Context context = scope.getContext();
		final CJournalRequest jreq = context.getTractionView().getMainJournalRequest();
		String parts = getAttributeValue(ATTR_PARTS, scope, "ABC");
		boolean A = parts.indexOf('A') >= 0;
		boolean B = parts.indexOf('B') >= 0;
		boolean C = parts.indexOf('C') >= 0;
		
		String spacer = getAttributeValue(SPACER, scope);
		if (spacer == null) 
		{
			spacer = " > ";
		}
		
		Configuration config = context.getViewAssembly().getConfiguration();
		boolean homeAlone = SimpleProperties.loadBoolean(config, HOMEALONE, false);

		final Map<String, String> linkAttributes;
		String linkClass = getAttributeValue(LINKCLASS, scope);
		if (StringUtils.isNotBlank(linkClass))
		{
			linkAttributes = ImmutableMap.of("class", linkClass);
		}
		else
		{
			linkAttributes = ImmutableMap.<String, String>of();
		}
		
		if (A) 
		{
			String startName = getAttributeValue(STARTPAGENAME, scope);
			if (startName == null) 
			{
				// TODO, I18N
				startName = "Start Page";
			}
			
			String startpage = scope.getCurrentUser()
						.getUserPreferences(scope.getContext()).getStartPage();
			
			// The start-page link is shown only when the preference is set to something other than
			// "frontpage".
			if (StringUtils.isNotBlank(startpage) && !startpage.equals("frontpage")) 
			{
				HtmlUtil.printLink(out, urlgen.fullyQualify("/traction"), startName, linkAttributes);
				out.print(" | ");
			}
			
			String homeName = getAttributeValue(FRONTPAGENAME, scope);
			if(homeName == null) 
			{
				// Without the attribute, the journal's configured front page name is used.
				homeName = context.getJournal().getJournalProperties().getFrontpageName();
			}
			HtmlUtil.printLink(out, urlgen.home(), homeName, linkAttributes);
		}
		
		// This return skips parts B and C even when "parts" asks for them.
		if (homeAlone) 
		{
			return;
		}
		
		if (A && B) 
		{
			out.print(spacer);
		}
		
		if (B) 
		{
			boolean printAllProjects = false; // if not all, we go thru a list of projects
			Set<? extends Project> projects = null;
			
			// see if we should locate entry's projects based upon a configuration property
			if (NativeTypeConversion.string2boolean(config.getProperty(USE_ENTRY_PROJECTS), false)) 
			{
				Set<? extends TractionId> entries = context.getUrl().getEntries();
				if (!CollectionsUtil.isNullOrEmpty(entries)) 
				{
					projects = TractionId.getProjects(entries);
				}
			}
			
			// if projects not assigned for any reason; take from journal request
			// either we note that ALL are in effect or enumerate the appropriate projects
			if(projects == null) 
			{
				printAllProjects = jreq.includesAllProjects();
				if (!printAllProjects) 
				{
					projects = jreq.getProjects();
				}
			}
			
			// now, print "All Projects", or list
			if (printAllProjects) 
			{
				// all projects, just show the text
				HtmlUtil.printLink(out, urlgen.home(), i18n.core("All_Projects"), linkAttributes);
			}
			else if (!CollectionsUtil.isNullOrEmpty(projects)) 
			{
				// print the crude list of projects
				Iterator<? extends Project> iter = projects.iterator();
				// Safe because the set was just checked to be non-empty.
				Project project = iter.next();
				String linkText = project.getDisplayName();
				// The first project is always written, whatever its length, and seeds the running
				// length.
				int len = linkText.length();
				
				writeProject(context, out, urlgen, project, linkText, linkAttributes);
				
				while (iter.hasNext()) 
				{
					project = iter.next();
					linkText = project.getDisplayName();
					len = fit(len, linkText.length());
					if (len == -1) 
					{
						out.print("...");
						break;
					}
					out.print(", ");
					writeProject(context, out, urlgen, project, linkText, linkAttributes);
				}
			}
		}
		
		if (C) 
		{
			String title = context.getViewAssembly().getTitles().getSectionTitle();
			if (title != null) 
			{
				// The spacer depends on which parts were requested, not on whether they printed
				// anything.
				if (A || B) 
				{
					out.print(spacer);
				}
				out.print(title);
			}
		}
	}
}
