package com.bralatix.template.news;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.skin.SkinModern;
import com.bralatix.sdk.skin.SkinNews;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.portlet.Portlet;
import com.bralatix.sdk.view.portlet.PortletAssembly;
import com.bralatix.sdk.view.portlet.PortletContext;
import com.bralatix.sdk.view.portlet.PortletPrinter;
import com.bralatix.template.modern.html.modernNewspage;
import com.bralatix.template.news.portlet.html.newsPortlets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import tsi.sdk.config.ConfigStore_;
import tsi.sdk.view.contextmenu.ContextMenu_;

@Deprecated
public abstract class NewsPortletContainer extends NewsEntry {
	
	/**
	 * Turns each project into a project-qualified label string for the topic, e.g. a project named
	 * "Dev" and the topic "news". This consumes the iterator.
	 */
	protected static final String[] allProjects(ProjectIterator projects, String topic) {
		return projects.stream().map(p -> LabelNameUtil.getRapidSelectorFormattedLabelName(p.getName(), topic, false)).toArray(String[]::new);
	}
	
	/**
	 * Produces the same list as allProjects; the current project is not excluded.
	 */
	protected static final String[] otherProjects(ProjectIterator projects, String topic) { 
		return projects.stream().map(p -> LabelNameUtil.getRapidSelectorFormattedLabelName(p.getName(), topic, false)).toArray(String[]::new);
	}
	
	modernNewspage np = new modernNewspage();
	newsPortlets tsp = new newsPortlets();

	protected boolean topLeadStory = true;

	protected SkinModern skinModern = null;
	//The project for current journal context
	protected Project curproj;

	public NewsPortletContainer (ViewAssembly assembly){
		super(assembly);

		Skin skin = skin();
		// Only modern skins supply min/max counts and label activity settings; news skins can also
		// turn off the lead story.
		if (skin instanceof SkinModern sm) {
			skinModern = sm;
			if (skin instanceof SkinNews sn) {
				topLeadStory = sn.getTopLeadStory();
			}
		}
		// Fixed when the container is built; the label lookups in getLabelNames use it.
		curproj = jreq.getProject();
	}

	/**
	 * Convenience method for converting labelnames to LabelName objects
	 *
	 * @param names the string array of label names
	 */
	protected LabelName[] getLabelNames(String[] names) {
		List<LabelName> retvec = new ArrayList<>(names.length);
		RapidSelector rs = context.getRapidSelector();
		for (String name : names) {
			try{
				// Names that cannot be resolved are dropped, so the result can be shorter than the
				// input, or empty.
				retvec.add(rs.parseLabelName(name, curproj));
			} catch (UnrecognizedLabelException e) {
				//I don't think we should worry about it here
			}
		}
		return retvec.toArray(new LabelName[retvec.size()]);
	}

	// static Strings are used in several objects below..
	protected final static String[] BULLETIN = {":bulletin"};
	protected final static String[] NOTICE = {":notice"};
	protected final static String[] TODO = {":todo"};
	protected final static String[] DONE = {":done"};

	//
	// Overridable methods
	//

	/**
	 * Display lead headline, if any.
	 * Should only return true if it was able to print a headline.
	 */
	public boolean printLeadHeadline () throws IOException {
		return(false);
	}

	public abstract ArrayList<?> getLeftColumnPortlets () throws IOException;
	public abstract ArrayList<?> getRightColumnPortlets () throws IOException;

	/*
	 * these are the names for the name/description box
	 */
	public String getSectionName(Project curproj) {
		return(curproj.getName());
	}
	public String getSectionDecsription(Project curproj) {
		return(curproj.getDescription(context));
	}


	//
	// Displaying methods
	//

	@Override
	public void printBeforeEntries () throws IOException {
		super.printBeforeEntries();

		if (useSDL()) {
			SdlFactory sdl = context.getSdlFactory();
			CompiledTemplate includes = sdl.getCompiledTemplate("com.bralatix.sdl.news.home");
			Tag block = null;
			if (includes != null) {
				// If the template or its block is missing, nothing beyond the parent's output is
				// printed.
				block = includes.getBlock("mainsection");
			}
			if (block != null) {
				// The SDL block renders the whole page, so the column methods below run only on
				// the non-SDL path.
				Scope scope = sdl.createGlobalScope(includes, context, block);
				ContextMenu_.setCurrentContextMenu_(scope, cm);
				scope.setGlobalVariable("topLeadStory", String.valueOf(topLeadStory));
				block.eval(scope, out);
				// The entries the block showed (recorded by its entries tag), for printAfterEntries' empty message.
				Set<?> shown = Entries.getDuplicateEntriesSet(scope);
				numentries = shown == null ? 0 : shown.size();
			}
		}
		else {
			Project curproj = jreq.getProject();

			if(!printLeadHeadline())
				// didnt print the lead headline -- use the section title box instead.
				tsp.writeSectionTitle(out, getSectionName(curproj), getSectionDecsription(curproj));

			//
			// Print the HTML that goes before the portlets in the 2 columns:
			//
			tsp.writeBeginLeftColumn(out);

			//
			// Do the left column...
			//
			for (Object o : getLeftColumnPortlets()) {
				// Subclasses may declare narrower element types, so each element is cast back to
				// Portlet.
				Portlet cur = (Portlet)o;
				// Hidden portlets also skip their separator.
				if (cur.shouldDisplay()) {
					printLeftColumnPortlet(cur);
					tsp.writeBetweenLeftColPortlets(out);
				}
			}
			tsp.writeEndLeftColumn(out);

			//
			// Do the right column...
			//
			tsp.writeBeginRightColumn(out);
			for (Object o : getRightColumnPortlets()) {
				Portlet cur = (Portlet)o;
				if (cur.shouldDisplay()) {
					printRightColumnPortlet(cur);
					tsp.writeBetweenRightColPortlets(out);
				}
			}
			tsp.writeEndRightColumn(out);
		}
	}

	/**
	 * Print a entry in the front page.
	 */
	@Override
	public void printEntry (Entry msg) throws IOException {
		// Does nothing; the page content is printed in printBeforeEntries().
	}

	/**
	 * Creates a temporary portlet context for the portlet and its printer,
	 * adds the skin's min/max entry counts to the configuration when known,
	 * and initializes both.
	 */
	public Portlet initializePortlet(Portlet p, PortletPrinter pp, Hashtable<String,Object> hash, String rendersize, String page, String type) throws IOException {
		final TempPortletContext tpc = new TempPortletContext(p,pp);
		// Min/max counts are added only when page, type and a modern skin are all present; the
		// label usage portlets pass null and get none.
		if (page != null && type != null && skinModern != null) {
			int min = skinModern.getMin(page, type);
			int max = skinModern.getMax(page, type);
			hash.put("minentries", Integer.valueOf(min));
			hash.put("maxentries", Integer.valueOf(max));
		}
		// The portlet is initialized before its printer, since the printer receives the
		// initialized portlet.
		p.init(tpc, new ConfigStore_(hash), rendersize);
		pp.init(p, tpc, context.getWriter());
		return(p);
	}

	class TempPortletContext implements PortletContext {
		PortletAssembly assembly;
		TempPortletContext (Portlet p, PortletPrinter printer) {
			assembly = new PortletAssembly(p, printer, null, null);
		}

		@Override
		public Context getContext() {
			return context;
		}

		@Override
		public PortletAssembly getPortletAssembly() {
			return assembly;
		}

		@Override
		public CJournalRequest getJournalRequest() {
			// Uses the context's default journal request, not the one for this view.
			return context.getDefaultJournalRequest();
		}
	}

	public void printTopPortlet (Portlet portlet) throws IOException {
		printLeftColumnPortlet(portlet);
	}

	public void printRightColumnPortlet (Portlet portlet) throws IOException {
		// Both columns share the left column markup.
		printLeftColumnPortlet(portlet);
	}

	public void printLeftColumnPortlet (Portlet portlet) throws IOException {
		tsp.writeBeginLeftColPortlet(out);

		// write title
		String titlelink = portlet.getTitleLink();
		if (titlelink != null) {
			tsp.writeLeftColPortletTitleWithLink(out, titlelink, portlet.getTitle());
		}
		else {
			tsp.writeLeftColPortletTitleNoLink(out, portlet.getTitle());
		}

		// write there is some styling to apply
		tsp.writeLeftColAfterTitle(out);

		// write main content
		portlet.generate();
	}

	@Override
	public boolean showAttachmentSize () {
		return (false);
	}

	@Override
	public boolean showAttachmentDesc () {
		return (false);
	}

	/**
	 * Show the "Collect This News Page" Command?
	 */
	public boolean showCollectNewspageOption() {
		// Offered only when at least one shared data entry is registered.
		return (context.getSharedData().getNumRegistered() > 0);
	}

	/** 
	 * Return false to switch to the non-sdl version.
	 */
	protected boolean useSDL() {
		return true;
	}

}
