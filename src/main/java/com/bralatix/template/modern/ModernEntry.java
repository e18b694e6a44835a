/*
 * Renders a journal view as HTML in the modern layout: a page header, each entry with its items,
 * labels, quotes, comments and attachments, and then a footer and a sidebar. The constructor
 * collects the writer, URL generators, date formats and icon placement from the context.
 * printBeforeEntries opens the page and creates the context menu. printEntry is then called once
 * per entry, and printAfterEntries closes the form and writes the footer and sidebar. The
 * counters, the shared-data registry of printed ids and the on-this-page label counts fill up
 * during printEntry and are read in printAfterEntries. printBeforeEntries must run first, because
 * printEntry dereferences the context menu it creates.
 */
package com.bralatix.template.modern;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.SharedData;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.skin.SkinModern;
import com.bralatix.sdk.util.ClassicViewGenUtil;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.AbstractPrinter;
import com.bralatix.sdk.view.ChunkNavigation;
import com.bralatix.sdk.view.OnThisPage;
import com.bralatix.sdk.view.OnThisPageEntry;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.sdk.view.portlet.Portlet;
import com.bralatix.sdk.view.portlet.PortletAssembly;
import com.bralatix.sdk.view.portlet.PortletContext;
import com.bralatix.sdk.view.portlet.PortletPrinter;
import com.bralatix.sdk.view.portlet.SingleEntryPortlet;
import com.bralatix.template.classic.ClassicEntry;
import com.bralatix.template.modern.html.modernNewspage;
import com.bralatix.template.modern.html.modernSE;
import com.bralatix.template.modern.portlet.ModernSingle;

import core.traction.sdk.view.OnThisPage_;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SequencedCollection;
import java.util.SequencedSet;

import tsi.sdk.config.ConfigStore_;
import tsi.sdk.view.contextmenu.ContextMenu_;

/**
 * Most visual parts can be switched off by subclasses, through the boolean show* hooks and the
 * empty sidebar hooks.
 */
@Deprecated
public class ModernEntry extends AbstractPrinter
{
	/**
	 * These are the choices in the chunk-size selector written by printChunkNav. If the current
	 * chunk size is not in the list, it is added as one more selected option.
	 */
	public static final int[] CHUNK_SIZES = {10,25,50,100,200,500,1000,2500,5000};

	/**
	 * getTDStyle returns one of these four names: the search-hit ones when the entry's search is
	 * active, otherwise the topic-hit ones. It picks the brief form in volume 'y' and the full
	 * form in every other volume.
	 */
	public static final String TOPICHIT_BRIEF_STYLE = "topichitbrief";
	public static final String TOPICHIT_FULL_STYLE = "topichitfull";
	public static final String SEARCHHIT_BRIEF_STYLE = "searchhitbrief";
	public static final String SEARCHHIT_FULL_STYLE = "searchhitfull";

	/**
	 * printAfterEntries reads this view-config key for the footer help link and falls back to the
	 * "help_reader" i18n string.
	 */
	public static final String HELPLINK_PROPERTY = "helplink";
	
	/**
	 * The share-folder, newsfeed and attachment constants all name the same SDL library. Each
	 * caller picks its own block out of it by block name.
	 */
	public static final String SHARE_FOLDER_SDL_FILENAME = "com.bralatix.sdl.lib.elements";
	public static final String PROJECT_SHARE_FOLDER_SDL_TEMPLATE_NAME = "sharedfolderportlet.projectshare";
	public static final String ENTRY_SHARE_FOLDER_SDL_TEMPLATE_NAME = "sharedfolderportlet.entryshare";
	
	public static final String NEWSFEED_LINKS_SDL_TEMPLATE_FILENAME = "com.bralatix.sdl.lib.elements";
	public static final String RSS_LINK_SDL_TEMPLATE_NAME = "rss";
	public static final String ATOM_LINK_SDL_TEMPLATE_NAME = "atom";
	
	public static final String ATTACHMENT_SDL_TEMPLATE_FILENAME = "com.bralatix.sdl.lib.elements";
	public static final String ATTACHMENT_SDL_TEMPLATE_NAME = "entryattachments.table";
	
	/**
	 * printEntryImpl compiles this template and its entrydetails block into edscope once per
	 * instance and then reuses them for every entry.
	 */
	public static final String MODERN_SDL_TEMPLATE_NAME = "com.bralatix.sdl.modern.modern";
	public static final String ENTRY_DETAILS_FUNCTION_NAME = "entrydetails";
	
	/**
	 * printNumEntries calls this when no entry was printed. The skin's message is used as a
	 * template name that is compiled and evaluated, and a null message writes nothing.
	 */
	public final static void explainEmptyView(Context context, PrintWriter out) throws IOException
	{
		String emptymessage = context.getViewAssembly().getSkin().getSingleEntryEmptyMessage();
		if (emptymessage != null) {
			context.getSdlFactory().getCompiledTemplate(emptymessage).eval(context, out);
		}
	}
	
	/**
	 * Returns the top offset of the content div as 77 plus the logo height, using 28 when there is
	 * no logo or its height is -1. For example, a 40-pixel logo gives "117" and no logo gives
	 * "105".
	 */
	public static final String divtopContent(Icon logo)
	{
		int add = 28;
		if (logo != null && (logo.getHeight() != -1)) {
			add = logo.getHeight();
		}
		
		return String.valueOf(77 + add);
	}
	
	/**
	 * Same rule with a base of 72, so no logo gives "100" and a 40-pixel logo gives "112".
	 */
	public static final String divtopSidebar(Icon logo)
	{
		int add = 28;
		if (logo != null && (logo.getHeight() != -1)) {
			add = logo.getHeight();
		}
		
		return String.valueOf(72 + add);
	}
	
	/**
	 * Same rule with a base of 112, so no logo gives "140".
	 */
	public static final String divtopSearch(Icon logo)
	{
		int add = 28;
		if (logo != null && (logo.getHeight() != -1)) {
			add = logo.getHeight();
		}
		
		return String.valueOf(112 + add);
	}
	
	/**
	 * Packs the ids, in their sequence order, into one compressed spec string. printAfterEntries
	 * writes it as the hidden value when it closes the body form.
	 */
	public static final String getEntryIdHiddenValue(SequencedCollection<? extends TractionId> ids)
	{
		StringBuilder sb = new StringBuilder();
		TractionId.appendCompressedTractionIdsSpec(sb, ids);
		return sb.toString();
	}
	
	/**
	 * This is a non-static inner class, so getContext returns the enclosing printer's context. Its
	 * journal request is the context's default one, not jreq.
	 */
	class TempPortletContext implements PortletContext
	{
		PortletAssembly assembly;
		
		TempPortletContext(Portlet p, PortletPrinter printer)
		{
			this.assembly = new PortletAssembly(p, printer, null, null);
		}

		public Context getContext()
		{
			return context;
		}

		public PortletAssembly getPortletAssembly()
		{
			return assembly;
		}

		public CJournalRequest getJournalRequest()
		{
			return context.getDefaultJournalRequest();
		}
	}
	
	/**
	 * initializePortlet adds min and max entry limits to a portlet's config only while this is
	 * non-null.
	 */
	protected SkinModern skinModern = null;
	
	protected ViewGenUtil util;
	protected PrintWriter out;
	protected FormParser formparser;
	protected CJournalRequest jreq;
	/**
	 * Equal to urlgen unless the simpleentrylinks view setting is on.
	 */
	protected TractionUrlGenerator urlgen;
	protected TractionUrlGenerator urlgen_simple;
	protected DateFormat df, tf;
	protected DateFormat cdf = DateFormats.getCommentDateFormat();

	/**
	 * Both counters are incremented in printEntryImpl and reported by printNumEntries. numitems
	 * counts only the items after each entry's first (title) item.
	 */
	protected int numentries = 0;
	protected int numitems = 0;

	/**
	 * se is created in the constructor. cm is created in printBeforeEntries, so it stays null
	 * until that method runs.
	 */
	protected modernSE se;
	protected ContextMenu_ cm;
	protected modernNewspage np = new modernNewspage();

	/**
	 * The value from ClassicEntry.showIcons decides where label icons go. 1 means left of the item
	 * (printCatIcons), and 2 or 3 means inside the label list (printLabelList).
	 */
	protected int iconPlacement;
	/**
	 * The current URL rendered as form fields. printBeforeEntries writes them right after the body
	 * form opens, so form submits keep the view's parameters.
	 */
	protected String formHiddens;
	
	protected char volume_;
	
	protected SharedData shared;
	
	/**
	 * Fetched lazily from the context by each method that needs SDL templates. Every such method
	 * checks for null first, so they can run in any order.
	 */
	protected SdlFactory sdlf;

	/**
	 * Cached by the first printEntryImpl call. Later entries only rebind the current entry and
	 * item before evaluating the block again.
	 */
	protected Scope edscope;
	protected CompiledTemplate edtemplate;
	protected Tag edblock;
	
	/**
	 * context comes from the superclass. jreq has to be set before volume_, which is read from it.
	 */
	public ModernEntry(ViewAssembly assembly)
	{
		super(assembly);
		
		out = context.getWriter();
		shared = context.getSharedData();
		util = context.getViewGenUtil();
		CTractionUrl url = context.getUrl();
		urlgen = url.getUrlGenerator();
		
		// With simpleentrylinks on, a second generator is built from the fully qualified URL with
		// its sdate removed, so links made with it leave out that date.
		if (SimpleProperties.loadBoolean(viewConfig(),"simpleentrylinks", false)) {
			TractionUrl simple = context.getSdkFactory().createUrl(url.getFullyQualified());
			simple.removeSdate(true);
			urlgen_simple = simple.getUrlGenerator();
		} else {
			urlgen_simple = urlgen;
		}
		
		formparser = context.getFormParser();
		
		jreq = getMainJournalRequest();
		
		// The collector window features are looked up for the user agent under the three
		// modern_collector keys, and the read-only form action is passed along with them.
		se = new modernSE(ViewActionDisplay.findWindowFeatures(context.getUserAgent(), "modern_collector_window_features", "modern_collector_window_width", "modern_collector_window_height"),
			TractionUrlGenerator.getReadOnlyFormAction()
		);

        volume_ = jreq.getVolume();
		
		df = util.getDateFormat();
		tf = util.getTimeFormat();
		iconPlacement = ClassicEntry.showIcons(context);
		formHiddens = context.getUrl().toForm();
	}
	
	/**
	 * Hook, true by default. When it is false, no content div or resize script is written before
	 * the entries and no sidebar is written after them.
	 */
	public boolean showSidebar()
	{
		return true;
	}
	
	public boolean showFooter()
	{
		return true;
	}
	
	public boolean showTopIcon()
	{
		return true;
	}
	
	public boolean showPrintOption()
	{
		return true;
	}
	
	/**
	 * Must run before any printEntry call, because this is the only place cm is created and
	 * printEntryImpl uses it for every item.
	 */
	public void printBeforeEntries()
		throws IOException
	{
		cm = new ContextMenu_(context);
		cm.printMenu(out);
		
		if (showSidebar()) {
			se.writeBeginContentDiv(out,divtopContent(context.getLogo().getImage()));
			
			se.writeCallResize(out);
		}
		
		se.writeBeginBodyForm(out, jreq.getProject().getName());
		out.println(formHiddens);
		// For a sticky search, the full escaped expression goes to the search field. The status
		// text shows a shortened copy: anything longer than 60 characters becomes its first 55
		// characters plus " ...", so a 70-character expression is shown as 59 characters.
		if (jreq.getSearch() != null) {
			String searchexp = jreq.getSearch().getInfixExpression();
			String dispSearchExp = searchexp;
			if (dispSearchExp.length() > 60) {
				dispSearchExp = dispSearchExp.substring(0,55) + " ...";
			}
			String status = i18n.core("sticky_search_message",
					new String[] {
							(jreq.getSearchActive() ? i18n.core("sticky_search_matching", "Matching") : i18n.core("sticky_search_inactive", "Inactive")),
							// HTML encoding for display
							"&quot;<strong>" + HtmlUtil.getLiteralText(dispSearchExp) + "</strong>&quot;"
					}
			);
			se.writeStickySearch(out,HtmlUtil.getLiteralText(searchexp),status,"#",urlgen.quitSearch());
		}

		String errormsg = view().getErrorMessage();
		if (errormsg != null) {
			se.writeViewErrorMessage(out,errormsg);
		}
	}
	
	public void printCrossReferenceCount(Entry msg, TractionId id)
		throws IOException
	{
		// Only the id is used, to build the link to the references page.
		se.writeHasCrossReferences(out, urlgen.showReferences(id));
	}

	public void printEditedBy(Entry msg, TractionId id)
		throws IOException
	{
		User updater = msg.getUpdateAuthor();
		String updaterlink = urlgen.userDetails(updater);

		se.writeEditedBy(out, updaterlink, updater.getName(), urlgen.history(id,msg.getOriginalId()));
	}

	/**
	 * Times the rendering of one entry. The finally block closes the timer even when rendering
	 * throws.
	 */
	public void printEntry(Entry msg)
		throws IOException
	{
		long start = Debug.view.timedStart("Printing " + msg + "...");
		try {
			printEntryImpl(msg);
		}
		
		finally {
			Debug.view.timedEnd(start);
		}
	}
	
	private final void printEntryImpl(Entry msg)
		throws IOException
	{
		// The entry's first item is taken as its title without calling hasNext, so every entry
		// must have at least one item.
		numentries++;
		
		TractionId id = msg.getTractionId();

		se.writeBeginContentTable(out);
		// Registering the id here is what lets printAfterEntries list every printed entry in the
		// form's hidden value.
		shared.register(id);

		ItemIterator iter = msg.getItems();
		Item curitem = iter.next();

		se.writeTitleItemBegin(out);

		String onContextMenu = cm.getOnContextMenu(curitem.getTractionId(),msg);

		printCatIcons(se,curitem,false);
		
		se.writeItemAnchor(out,curitem.getTractionId().toString());
		
		se.writeTitleItemAfterIconsLeftNoTdOver(out,getTDStyleHTML(msg,curitem),onContextMenu);
		
		printLabelList(curitem);
		
		// Attachments are hidden in volume 'y' and shown in every other volume.
		boolean displayAttachments = (jreq.getVolume() != 'y');
		
		if (sdlf == null) {
			sdlf = context.getSdlFactory();
		}
		
		if (edscope == null) {
			edtemplate = sdlf.getCompiledTemplate(MODERN_SDL_TEMPLATE_NAME);
			edblock = edtemplate.getBlock(ENTRY_DETAILS_FUNCTION_NAME);
			edscope = sdlf.createGlobalScope(edtemplate, context, edblock);
		}

		// The cached scope is shared across entries, so the current entry and item must be rebound
		// before each eval, or the block would render the previous entry.
		edscope.setCurrentEntry(curitem.getEntry());
		edscope.setCurrentItem(curitem);
		
		edblock.eval(edscope, out);

		// The count is read once and gates both the per-item comment links and the entry-level
		// comment block further down.
		int num_comments = msg.getCommentCount();
		
		se.writeAfterEntryDetails(out);

		// In volumes other than 'y', a comment entry quotes its target. A target item with id 0
		// stands for the whole entry, which is quoted after the comments. Any other item is quoted
		// here, linking to the entry's title URL plus "#" and the item's name.
		Entry quote_at_end = null;
		if (jreq.getVolume() != 'y' && msg.isComment()) {
			Item item = msg.getCommentTarget();
			if (item != null) {
				Entry e = item.getEntry();

				if (item.getId() == 0) {
					quote_at_end = e;
				} else {
					String tname = item.getTractionId().getName();
					se.writeQuoteEntry(out,item.getContent(),e.getTitleURL(context.getUrl().getUrlGenerator()) + "#" + tname,tname,e.getTitleItem().getContent());
				}
			}
		}		
		
		// Renders the remaining items in order. Each one bumps numitems and gets its own
		// context-menu handler.
		while (iter.hasNext()) {
			numitems++;
			curitem = iter.next();
			se.writeItemBegin(out);


			// When item numbers are shown, the icons start with a line break so they sit below the
			// number.
			if (ClassicViewGenUtil.showItemNumbers(context)) {
				se.writeItemNumber(out,String.valueOf(curitem.getNumber()));
				printCatIcons(se,curitem,true);
			}
			else {
				printCatIcons(se,curitem,false);
			}

			se.writeItemAnchor(out,curitem.getTractionId().toString());
			se.writeItemAfterIconsLeftNoTdOver(out,getTDStyleHTML(msg,curitem));

			printLabelList(curitem);

			onContextMenu = cm.getOnContextMenu(curitem.getTractionId(),msg);
			se.writeItemAfterTopics(out,onContextMenu,curitem.getContent());

			// Items with id 0 get no marker, no menu icon, no ellipsis link and no per-item
			// comment links.
			if (curitem.getId() != 0) {
				if (ClassicViewGenUtil.showItemIds(context)) {
					se.writeItemMarker(out,String.valueOf(curitem.getId()));
				}
	
				cm.printMenuIcon(out,curitem.getTractionId());
	
				TractionId skip = curitem.getEllipsesTargetId();
				if (skip != null) {
					se.writeItemEllipsis(out,urlgen.ellipsis(skip));
				}

				if (num_comments > 0) {
					printComments(curitem,onContextMenu,false);
				}
			}

			se.writeAfterEllipsis(out);
		}
		printEndContentAndAttachments(msg,displayAttachments);

		// Entry-level comments take the first item again from a fresh iterator. They reuse the
		// last onContextMenu computed, which is the last item's handler, or the title's when the
		// entry has only one item.
		if (num_comments > 0) {
			printComments(msg.getItems().next(), onContextMenu, true);
		}
		
		if (quote_at_end != null) {
			se.writeQuoteEntireEntry(out,quote_at_end.getTitleURL(context.getUrl().getUrlGenerator()),quote_at_end.getTractionId().getName(),quote_at_end.getTitleItem().getContent(),quote_at_end.getLeadItem().getContent());
		}
	}
	
	public void printBeforeEntryComments(String onContextMenu)
		throws IOException
	{
		se.writeBeforeEntryCommentsMultiple(out,onContextMenu);
	}
	
	public void printAfterEntryComments()
		throws IOException
	{
		se.writeAfterEntryCommentsMultiple(out);
	}
	
	public void printComments(Item curitem, String onContextMenu, boolean entryComment)
		throws IOException
	{
		printCommentsSDL(curitem,onContextMenu,entryComment);
	}
	
	/**
	 * Outside volume 'c' this writes only a link with the comment count, per item. Three comments
	 * give the numbered form with "3", one gives the single-comment form, none writes nothing, and
	 * entry-level calls write nothing at all. In volume 'c' it evaluates the commentbox block for
	 * both kinds of call.
	 */
	public void printCommentsSDL(Item curitem, String onContextMenu, boolean entryComment)
		throws IOException
	{
		if (jreq.getVolume() != 'c') {
			if (!entryComment) {
				EntryIterator ri = curitem.getComments();
				if (!ri.isEmpty()) {
					String link = urlgen.comment(curitem.getTractionId());
					
					if (ri.size() > 1) {
						se.writeCommentNumOnly(out,link,String.valueOf(ri.size()));
					}
					else {
						se.writeOneCommentNumOnly(out,link);
					}
				}
			}
		}
		
		else {
			boolean hasComments = curitem.hasComments();
			
			if (entryComment && hasComments) {
				printBeforeEntryComments(onContextMenu);
			}
			
			if (sdlf == null) {
				sdlf = context.getSdlFactory();
			}
			
			// Unlike the entry-details block, this template is fetched on every call. If the
			// template or its block is missing, only the before and after wrappers are written.
			CompiledTemplate includes = sdlf.getCompiledTemplate("com.bralatix.sdl.modern.commentbox");
			
			Tag block = null;
			if (includes != null) {
				block = includes.getBlock("commentbox");
			}
			
			if (block != null) {

				Scope scope = sdlf.createGlobalScope(includes, context, block);

				// Puts the context menu into the scope so the comment box template can render item
				// menus.
				ContextMenu_.setCurrentContextMenu_(scope,cm);
				
				scope.setCurrentEntry(curitem.getEntry());
				scope.setCurrentItem(curitem);
				
				block.eval(scope,out);
			}
			
			if (entryComment && hasComments) {
				printAfterEntryComments();
			}
		}
	}
	
	public void printEndContentAndAttachments(Entry msg, boolean displayAttachments)
	    throws IOException
	{
		// The content table is closed before the attachments, so they are written outside it.
		se.writeEndContentTable(out);
		
		if (displayAttachments) {
			printAttachments(msg);
		}
		
	}
	
	public final void printAttachments(Entry msg)
	    throws IOException
	{
		// Nothing is written when the entry has no attachments. The scope variables supply the CSS
		// classes the attachments block expects, and showdescription is passed as "true" or
		// "false" from the hook.
		if (msg.getAttachmentCount() > 0) {
			se.writeBeginAttachmentsSingle(out);

			if (sdlf == null) {
				sdlf = context.getSdlFactory();
			}
	
			CompiledTemplate template = sdlf.getCompiledTemplate(ATTACHMENT_SDL_TEMPLATE_FILENAME);
			Tag attachdisplay = template.getBlock(ATTACHMENT_SDL_TEMPLATE_NAME);
			Scope scope = sdlf.createGlobalScope(template, context, attachdisplay);
			scope.setCurrentEntry(msg);
			
		    scope.setVariable("webfolderlinkSPANClass","contentgrey size3");
			scope.setVariable("modifyBUTTONclass","size3");
			scope.setVariable("attachmenticonTDclass","indentedattachment");
			scope.setVariable("attachmentTDclass","contentgrey size3");
			scope.setVariable("attachmentnumberSPANclass","size3");
			scope.setVariable("attachmentsizeSPANclass","");
			scope.setVariable("showdescription",String.valueOf(showAttachmentDesc()));
			
			attachdisplay.eval(scope,out);
			
			se.writeEndAttachmentsView(out);
		}
	}

	
	/**
	 * Hooks for subclasses. Both return false here.
	 */
	public boolean showAttachmentSize()
	{
		return false;
	}
	
	public boolean showAttachmentDesc()
	{
		return false;
	}
	
	/**
	 * Does something only when iconPlacement is 1. startWithBr is set to true after the first
	 * icon, so each later icon is preceded by "<br>", and a true argument puts one before the
	 * first icon as well. A title item with no label icon gets a spacer instead.
	 */
	public void printCatIcons(modernSE se, Item curitem, boolean startWithBr)
		throws IOException
	{
		// icons are shown to the left of the item text
		if (iconPlacement == 1) {
			int maxWidth = -1;
			boolean printSpacer = curitem.isTitle();
			LabelIterator labeliter = curitem.getLabels().getNormal();
			while (labeliter.hasNext()) {
				Label l = labeliter.next();
				Icon icon = l.getIcon(context.getDefaultJournalRequest());
				if (icon != null) {
				  if (startWithBr) {
		    		out.print("<br>");
				  }
                  startWithBr = true;
				  // maxWidth starts at -1 and is not changed inside the loop.
				  int diff = maxWidth - icon.getWidth();
				  if (diff > 0) {
					 se.writeIconSpacer(out,String.valueOf(diff));
				  }
				  se.writeItemCatIcon(out,urlgen.label(l),icon.getImageURL(urlgen),icon.getWidthHTML(),icon.getHeightHTML(),l.getName());

				  printSpacer = false;
				}
			}
			if (printSpacer) {
	  		  se.writeIconSpacer(out,String.valueOf(maxWidth));
			}
		}
	}

	/**
	 * Writes the label wrapper only when the item has at least one normal label. Added labels are
	 * wrapped in the addedcat span and removed ones in the remedcat span, and every label shown is
	 * counted for the on-this-page section.
	 */
	public void printLabelList(Item item)
		throws IOException
	{
		LabelIterator labeliter = item.getLabels().getNormal();
		if (labeliter.hasNext()) {
			se.writeItemTopicsBegin(out,item.getTractionId().toString());
			while (labeliter.hasNext()) {
				Label l = labeliter.next();
				String labeldisp = ClassicViewGenUtil.breakApartLongCategory(l.getName());
				String labelurl = urlgen.label(l);
				switch (l.getStatus()) {
				 case ADDED:
				 case ADDED_PRESENT:
					labeldisp = "<span class=addedcat>" + labeldisp + "</span>";
					break;

				 case REMOVED:
				 case REMOVED_GONE:
					labeldisp = "<span class=remedcat>" + labeldisp + "</span>";
					break;

				 default:
					break;
				}
				// placements 2 and 3 show label icons, 3 without the label text
				if (iconPlacement == 3 || iconPlacement == 2) {
					Icon icon = l.getIcon(context.getDefaultJournalRequest());
					if (icon != null) {
						// Placement 3 shows only the icon. If a label has no icon, both placements
						// fall back to the plain text link.
						String printlabel = (iconPlacement != 3 ? labeldisp + "&nbsp;" : "");
						se.writeItemTopicWithIcon(out,labelurl,printlabel,icon.getImageURL(urlgen),icon.getWidthHTML(),icon.getHeightHTML(),l.getName());
					}
					else {
					  se.writeItemTopic(out,labelurl,labeldisp);
					}
				}
				else {
				  se.writeItemTopic(out,labelurl,labeldisp);
				}
				
				incrementLabelCount(l);
			}
			se.writeItemTopicsEnd(out);
		}
	}
	
	/**
	 * Returns null for items that are not highlighted. For example, a highlighted item with an
	 * active search in volume 'y' gets "searchhitbrief".
	 */
	public String getTDStyle(Entry entry, Item curitem)
	{
		if (curitem.showHighlighted()) {
			if (entry.isSearchActive()) {
				if (jreq.getVolume() != 'y') {
					return SEARCHHIT_FULL_STYLE;
				}
				else {
					return SEARCHHIT_BRIEF_STYLE;
				}
			} else {
				if (jreq.getVolume() != 'y') {
					return TOPICHIT_FULL_STYLE;
				}
				else {
					return TOPICHIT_BRIEF_STYLE;
				}
			}
		}
		
		return null;
	}
	
	public String getTDStyleHTML(Entry entry, Item curitem)
	{
		String style = getTDStyle(entry,curitem);
		
		if (style == null) {
			return "";
		}
		
		// For example, this gives class="topichitfull". Items that are not highlighted get an
		// empty string, so nothing is added to the cell.
		return "class=\"" + style + "\"";
	}
	
	/**
	 * Hooks for subclasses: send-page and collect are on by default, and the newspage collect
	 * option is off.
	 */
	public boolean showSendPage() 
	{
		return true;
	}

	public boolean showCollectOption() 
	{
		return true;
	}
	
	public boolean showCollectNewspageOption() 
	{
		return false;
	}
	
	public void printChunkNav()
		throws IOException
	{
		ChunkNavigation chunknav = context.getTractionView().getChunkNavigation();
		
		// Writes nothing unless the view has chunk navigation and it asks for next and previous
		// links.
		if (chunknav != null && chunknav.showNextPrevLinks()) {
		
			int numpages = chunknav.getTotalChunkCount();
			int curpage = chunknav.getCurrentChunkNumber();
			
			TractionUrl pagebase = chunknav.createPageBaseUrl(context.getUrl());

			String prevlink = chunknav.getPreviousChunkUrl(pagebase);
			String nextlink = chunknav.getNextChunkUrl(pagebase);
			
			// The copy without chunksize, offset, numpages and sort becomes the size selector's
			// form fields, so the selector submits fresh values for those parameters.
			TractionUrl chunksize = pagebase.copy();
			chunksize.removeParameter("chunksize");
			chunksize.removeParameter("offset");
			chunksize.removeParameter("numpages");
			chunksize.removeParameter("sort");

			se.writeBeginChunkNav(out,chunksize.toForm());
			se.writeBeginNextPrevLinks(out);
			
			if (prevlink != null) {
				se.writePrevChunk(out,prevlink);
			}
			// Pages are numbered from 1 to numpages. The current page is written as plain text and
			// every other page as a link.
			for (int i = 1; i <= numpages; i++) {
				if (curpage == i) {
					se.writeCurrentChunk(out,String.valueOf(i));
				}
				else {
					se.writePageChunk(out,chunknav.getChunkUrl(pagebase,i),String.valueOf(i));
				}
			}
			if (nextlink != null) {
				se.writeNextChunk(out,nextlink);
			}

			se.writeAfterNextChunk(out);
			se.writeAfterNextPrevLinks(out);
			
			int chunk = chunknav.getChunkSize();
			boolean printedChunk = false;
			
			// With a chunk size of 30, all nine listed sizes are written unselected and then "30"
			// is added as the selected option.
			for (int chunkSize : CHUNK_SIZES) {
				if (chunkSize == chunk) {
					se.writeChunkSize(out,String.valueOf(chunkSize),HtmlUtil.sel(true));
					printedChunk = true;
				} else {
					se.writeChunkSize(out,String.valueOf(chunkSize),HtmlUtil.sel(false));
				}
			}
			
			if (!printedChunk) {
				se.writeChunkSize(out,String.valueOf(chunk),HtmlUtil.sel(true));
			}
			
			// Sort order 2 selects the first sort option and sort order 1 selects the second.
			se.writeAfterFooterChunkSizes(out,HtmlUtil.sel(jreq.getSortOrder() == 2),HtmlUtil.sel(jreq.getSortOrder() == 1));
						

			
			if (chunknav.showAllLink()) {
				se.writeChunkShowAll(out,chunknav.getAllUrl(pagebase));
			}
			
			se.writeAfterChunkShowAll(out);
			se.writeEndChunkNav(out);
			
		}
		
	}
	
	public void printAfterEntries()
		throws IOException
	{
		// The date range comes from shared data when something has set it. Otherwise it is the
		// focus range in long date format, "begin - end".
		String daterange = context.getSharedData().get("daterange", String.class);
		if (daterange == null) {
			DateRange focusRange = jreq.getFocusRange();
			daterange = long_date().format(focusRange.getBeginDate()) + " - " + long_date().format(focusRange.getEndDate());
		}
		
		String pagetitle = context.getSharedData().get("pagetitle", String.class);
		// A page title, when set, gets ": " appended so it can sit in front of the date range in
		// the footer.
		if (pagetitle == null) {
			pagetitle = "";
		} else {
			pagetitle = pagetitle + ": ";
		}
		
		se.writeFooterBegin(out);

		if (showTopIcon()) {
			se.writeTopIcon(out);
		}
		
		se.writeAfterTopIcon(out);
		

		printNumEntries();

		se.writeAfterBrowseTopicArchive(out);		
		
		// These are every id registered by printEntryImpl during this page.
		SequencedSet<? extends TractionId> entriesDisplayedArray = shared.getRegistered();
		
		se.writeCloseBodyForm(out,getEntryIdHiddenValue(entriesDisplayedArray));

		printChunkNav();
		
		se.writeAfterChunkNav(out);
		FooterLinks fl = new FooterLinks(context,context.getUrl());
		
		String print = fl.print();
		
		String helplink = viewConfig().getProperty(HELPLINK_PROPERTY);
			
		if (helplink == null) {
			helplink = i18n.core("help_reader");
		}
		
		if (showFooter()) {
			se.writeModernFooter(out,
				urlgen.backSlice(), 
				pagetitle,
				daterange, 
				urlgen.forwardSlice(),
				print,
				fl.privacy(),
				fl.feedback(),
				fl.contact(),
				helplink,
				context.getServer().getSettings().getCopyrightNotice()
			);
		}
		
		se.writeAfterModernFooter(out);
		
		// Closes the content div, then times the sidebar sections: tools, sidebar entry, special
		// section, on-this-page, portlets, references, newsfeed links and project share files.
		if (showSidebar()) {

			se.writeCloseContentDiv(out);
			
			long start = Debug.view.timedStart("Printing sidebar...");
			try {
				se.writeBeginSidebar(out,divtopSidebar(context.getLogo().getImage()));

				Entry main = getMainEntry();
				ViewActionDisplayIterator toolActions = view().getViewActionsForTools();
				// The tools divider and section are written only when at least one tool action
				// exists.
				if (toolActions.hasNext()) {
					se.writeToolsSectionDivider(out);
					writeActions(toolActions,main);		
					se.writeCloseSection(out);
				}
				
				printSidebarEntry();

				printSpecialSection(out);
				
				printOnThisPage();
				printSideBarPortlets();
				printSideBarReferences(main);
				
				printNewsfeedLinks();
				
				printProjectShareFilesPortlet();
				
				se.writeEndSidebar(out);
			}
			
			finally {
				Debug.view.timedEnd(start);
			}
		}
		
		se.writeEndPage(out);
	}
	
	/**
	 * Without a main entry, actions are written as view tools. With one, they are entry tools that
	 * also carry the main entry's string URL-encoded twice. An action with no window name targets
	 * "_top".
	 */
	public void writeActions(ViewActionDisplayIterator actions, Entry main)
		throws IOException
	{
		while (actions.hasNext()) {
			ViewActionDisplay curtool = actions.next();
			
			String targetWindowName = curtool.getWindowName();
			if (targetWindowName == null) {
				targetWindowName = "_top";
			}
			
			if (main == null) {
				Icon curicon = curtool.getToolIcon();
				if (curicon != null) {
					se.writeGenericViewToolOption(out,
						curtool.getActionName(),
						UrlUtil.getUrlEncoding(curtool.getWindowUrl()),
						targetWindowName,
						curtool.getWindowFeatures(),
						curicon.getImageURL(urlgen),
						curicon.getWidthHTML(),
						curicon.getHeightHTML(),
						curtool.getToolDisplayName()
					);
				}
				// No-icon link
				else {
					se.writeGenericViewToolNoIconOption(out,
						curtool.getActionName(),
						UrlUtil.getUrlEncoding(curtool.getWindowUrl()),
						targetWindowName,
						curtool.getWindowFeatures(),
						curtool.getToolDisplayName()
					);
				}
			}
			else {
				Icon curicon = curtool.getToolIcon();
				if (curicon != null) {
					se.writeGenericEntryToolOption(out,
						UrlUtil.getUrlEncoding(UrlUtil.getUrlEncoding(main.toString())),
						curtool.getActionName(),
						UrlUtil.getUrlEncoding(curtool.getWindowUrl()),
						targetWindowName,
						curtool.getWindowFeatures(),
						curicon.getImageURL(urlgen),
						curicon.getWidthHTML(),
						curicon.getHeightHTML(),
						curtool.getToolDisplayName()
					);
				}
				// Code for no-icon link
				else {
					se.writeGenericEntryToolNoIconOption(out,
						UrlUtil.getUrlEncoding(UrlUtil.getUrlEncoding(main.toString())),
						curtool.getActionName(),
						UrlUtil.getUrlEncoding(curtool.getWindowUrl()),
						targetWindowName,
						curtool.getWindowFeatures(),
						curtool.getToolDisplayName()
					);
				}
			}
		}
	}
	
	public void printNewsfeedLinks()
		throws IOException
	{	
		// The type parameter is dereferenced, so it must be present in the URL.
		String type = context.getUrl().getParameter("type");
		
		// Feed links are left out for the single, multi and sdlinclude view types.
		if (!type.equals("single") && !type.equals("multi") && !type.equals("sdlinclude")) {

			if (sdlf == null) {
				sdlf = context.getSdlFactory();
			}
			
			CompiledTemplate template = sdlf.getCompiledTemplate(NEWSFEED_LINKS_SDL_TEMPLATE_FILENAME);
	
			Tag rsslink = template.getBlock(RSS_LINK_SDL_TEMPLATE_NAME);
			Tag atomlink = template.getBlock(ATOM_LINK_SDL_TEMPLATE_NAME);
			
			// Each feed block gets its own global scope, built from the same template.
			Scope rssscope = sdlf.createGlobalScope(template, context, rsslink);
			Scope atomscope = sdlf.createGlobalScope(template, context, atomlink);

			se.writeBeginNewsfeedLinks(out);
			
			rsslink.eval(rssscope,out);
			
			atomlink.eval(atomscope,out);
			
			se.writeEndNewsfeedLinks(out);
		}
	}


	public void printSidebarEntry()
		throws IOException
	{
		// A sidebar entry is shown only when the view names a valid id. It is rendered with a
		// single-entry portlet at "medium" size, and only if the portlet agrees to display.
		TractionId sidebarId = context.getViewGenUtil().getSidebarEntryId(context, context.getDefaultJournalRequest());
		if (sidebarId != null && sidebarId.isValid()) {
			
			Hashtable<String,Object> sidebar = new Hashtable<String,Object>();
			sidebar.put("tractionid", sidebarId);
			
			Portlet cur = initializePortlet(new SingleEntryPortlet(), new ModernSingle(), sidebar, "medium");
			if (cur.shouldDisplay()) {
				printSidebarPortlet(cur);
			}
		}	
	}
		
	/**
	 * Hook for subclasses. It writes nothing here.
	 */
	public void printSpecialSection(PrintWriter out)
		throws IOException
    {
		
	}
		
	public void printNumEntries()
		throws IOException
	{
		long curtime = System.currentTimeMillis();
		// Elapsed time is measured from the thread's master start time, not from this printer's
		// construction.
		long elapsed = curtime - ThreadLocalData.getMasterStartTime();
		
		String numParagraphs = numitems + " paragraph";
		if (numitems != 1) {
			numParagraphs = numParagraphs + "s";
		}
		
		String numArticles = numentries + " article";
		if (numentries != 1) {
			numArticles = numArticles + "s";
		}
		
		// For example, 1 item, 3 entries and 1234 ms give "1 paragraph from 3 articles in 1.23
		// seconds". The number is formatted in the default locale with at most two decimals.
		NumberFormat fmt = NumberFormat.getInstance();
		fmt.setMaximumFractionDigits(2);
		String numSeconds = fmt.format(elapsed / 1000.0) + " seconds";
		
		String msg = numParagraphs + " from " + numArticles + " in " + numSeconds;
		
		se.writeNumEntries(out,msg);
		
		if (numentries == 0) {
			explainEmptyView(context,out);
		}
	}
	
	/**
	 * print any portlets on right sidebar
	 */
	public void printSideBarPortlets()
		throws IOException
	{

	}
	
	/**
	 * print any references to this page on right sidebar
	 */
	public void printSideBarReferences(Entry msg)
		throws IOException
	{
	}
		
	/**
	 * Writing Shared files for the project
	 */
	public void printProjectShareFilesPortlet()
		throws IOException
	{
		// The share-files portlet is written only when the default request covers a single
		// project.
		if (context.getDefaultJournalRequest().isSingleProject())
		{
		  if (sdlf == null) {
			sdlf = context.getSdlFactory();
		  }
		  
		  CompiledTemplate template = sdlf.getCompiledTemplate(SHARE_FOLDER_SDL_FILENAME);
		  Tag pshareportlet = template.getBlock(PROJECT_SHARE_FOLDER_SDL_TEMPLATE_NAME);
		  
		  Scope scope = sdlf.createGlobalScope(template, context, pshareportlet);
		  
		  // Set all variables used by the pshareportlet tag
		  scope.setVariable("sharefolderportletclass","");
		  scope.setVariable("sharefolderTDclass", "contentgrey size3");
		  scope.setVariable("sharefoldericonTDclass","contentgrey size3");
		  scope.setVariable("webfolderlinkSPANClass","contentgrey size3");
		  scope.setVariable("sharefileTDclass","contentgrey size3");	  
		  scope.setVariable("modifyBUTTONclass","size3");
		  scope.setVariable("attachmentTDclass","contentgrey");
		  scope.setVariable("attachmentnumberSPANclass","size3");
		  scope.setVariable("attachmentsizeSPANclass","");
	
		  
		  se.writeBeginProjectShareFilesPortlet(out);
		  
		  pshareportlet.eval(scope,out);
		  
		  se.writeEndProjectShareFilesPortlet(out);
		}
		
	}
	
	protected DateFormat longDate_ = null;

	/**
	 * The long date format is created on first use and cached for later calls.
	 */
	protected final DateFormat long_date()
	{
		if (longDate_ == null) {
			longDate_ = DateFormats.getDateInstance(DateFormat.LONG);
		}

		return longDate_;
	}

	/**
	 * Holds the on-this-page data structures
	 */
	protected OnThisPage onThisPage = new OnThisPage_();
	protected int ilCount = 0;

	/**
	 * On This Page - increment the label counts by one on this page counters.
	 */
	protected void incrementLabelCount(Label label)
	{
		// Counts are grouped by label name, and each entry records the labelled item's id.
		onThisPage.getOrCreate(label.getLabelName()).addEntry(label.getItem().getTractionId());
	}

	protected void printOnThisPage()
		throws IOException
	{
		Iterator<? extends OnThisPageEntry> iter = onThisPage.getAll().iterator();

		// The section, including its wrappers, is written only when at least one label was counted
		// during printing.
		if (iter.hasNext()) {
			se.writeBeginOnThisPage(out);

			while (iter.hasNext()) {
				OnThisPageEntry cur = (OnThisPageEntry) iter.next();
				se.writeTopicCount(out,urlgen.onThisPage(cur),cur.getLabelDisplayName(jreq),String.valueOf(cur.getCount()));
			}

			se.writeAfterTopicCounts(out);
		}
	}

	/**
	 * Portlet functions
	 */
	public Portlet initializePortlet(Portlet p, PortletPrinter pp, Hashtable<String,Object> hash, String rendersize)
		throws IOException
	{
		return initializePortlet(p, pp, hash, rendersize, null, null);
	}
	
	/**
	 * Min and max entries are put into the caller's hashtable only when page, type and skinModern
	 * are all non-null. The hashtable is then wrapped as the portlet's config, and the printer
	 * writes to the context's writer.
	 */
	public Portlet initializePortlet(Portlet p, PortletPrinter pp, Hashtable<String,Object> hash, String rendersize, String page, String type)
		throws IOException
	{
		TempPortletContext tpc = new TempPortletContext(p,pp);
		
		if (page != null && type != null && skinModern != null) {
			int min = skinModern.getMin(page,type);
			int max = skinModern.getMax(page,type);
			
			hash.put("minentries",min);
			hash.put("maxentries",max);
		}
		
		p.init(tpc,new ConfigStore_(hash),rendersize);
		
		pp.init(p,tpc,context.getWriter());
		
		return p;
	}

	public void printSidebarPortlet(Portlet portlet)
		throws IOException
	{
		// The header links the title when the portlet has a title link. portlet.generate writes
		// the body between the header and the closing markup.
		String titlelink = portlet.getTitleLink();

		if (titlelink != null) {
			np.writeBeginSidebarPortletWithLink(out,titlelink,portlet.getTitle());
		}

		else {
			np.writeBeginSidebarPortletNoLink(out,portlet.getTitle());
		}

		portlet.generate();

		np.writeAfterSidebarPortletContent(out);
	}
}
