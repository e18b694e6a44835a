package com.bralatix.template.modern.html;

import com.bralatix.sdk.Context;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

/*
 * A location banner on the top of pages which shows where you are:
 * the home link, the current project and the current view.
 */
public class sectionLocator
{

	/**
	 * Writes home link, " > ", current project, ", ", "...", then " > " and the view, in that
	 * order; each piece is a separate public method so a subclass can restyle one piece without
	 * rewriting the banner. The "#$...$" arguments are passed through verbatim.
	 */
	public void display(PrintWriter o)
	{
		// standard HTML pieces are delegated to their own sub-method (which subclasses can override)

		// home link
		writeHomeLink(o, "#$home$", "#$homename$");

		// start project list
		writeBeginProjects(o);

		// show current project
		writeCurrentProject(o, "#$projecturl$", "#$project$");

		// show more projects
		writeBetweenProjects(o);
		writeMoreProjects(o);

		// View
		writeCurrentView(o, "#$viewname$");
	}

	public void writeHomeLink(PrintWriter o, String home, String homename)
	{
		// home link
		o.print("<a href=\"");
		// Values are printed as given with no HTML escaping, so callers must pass markup-ready
		// href and text.
		o.print(home);
		o.print("\" class=\"sansgreynoline\">");
		o.print(homename);
		o.print("</a>");
	}

	public void writeBeginProjects(PrintWriter o)
	{
		o.print(" &gt; ");
	}

	public void writeCurrentProject(PrintWriter o, String projecturl, String project)
	{
		o.print("<a href=\"");
		o.print(projecturl);
		o.print("\" class=\"sansgreynoline\">");
		o.print(project);
		o.print("</a>");
	}

	public void writeBetweenProjects(PrintWriter o)
	{
		o.print(",&nbsp;");
	}

	public void writeMoreProjects(PrintWriter o)
	{
		o.print("...&nbsp;");
	}

	public void writeCurrentView(PrintWriter o, String viewname)
	{
		// The view is a span, not a link, because it is the page being shown.
		o.print(" &gt; <span class=\"sansgreynoline\">");
		o.print(viewname);
		o.print("</span>&nbsp;&nbsp; ");
	}

	// start: template-global variable storage

	// the version string used, determined at runtime of the server
	private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();

	// the context information initially provided upon display
	private Context context_ = null;

	// end: template-global variable storage

	// default constructor
	public sectionLocator()
	{
		super();
	}

	// alternate constructor
	public sectionLocator(Context context)
	{
		super();		// default the parent

		// now store things we will normally extract from the context here
		// reducing number of parameters at actual method calls
		context_ = context;
	}

}
