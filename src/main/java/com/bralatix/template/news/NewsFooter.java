package com.bralatix.template.news;

import com.bralatix.portlet.RecentEntriesPortlet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.skin.SkinModern;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.view.AbstractPrinter;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.portlet.Portlet;
import com.bralatix.sdk.view.portlet.PortletAssembly;
import com.bralatix.sdk.view.portlet.PortletContext;
import com.bralatix.sdk.view.portlet.PortletPrinter;
import com.bralatix.sdk.view.portlet.SingleEntryPortlet;
import com.bralatix.sdk.view.tag.ViewActionsTool;
import com.bralatix.template.modern.FooterLinks;
import com.bralatix.template.modern.ModernEntry;
import com.bralatix.template.news.html.newsShared;
import com.bralatix.template.news.portlet.NewsEntryList;
import com.bralatix.template.news.portlet.NewsSingle;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import tsi.sdk.config.ConfigStore_;
import tsi.sdk.view.contextmenu.ContextMenu_;

/**
 * 
 * Prints the footer of the news page: the right column (actions, sidebar
 * portlets) and the closing footer section.
 */
@Deprecated
public class NewsFooter extends AbstractPrinter {

	public static final int NUM_RECENT = 12;
	public static final String HELPLINK_PROPERTY = "helplink";
  
	// portlet context backed by this printer's context:
	class TempPortletContext implements PortletContext {
		PortletAssembly assembly;
		TempPortletContext(Portlet p, PortletPrinter printer) {
			assembly = new PortletAssembly(p,printer,null,null);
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
			return context.getDefaultJournalRequest();
		}
	}
  // output stream: 
  protected PrintWriter out;

  protected newsShared tss = new newsShared(TractionUrlGenerator.getReadWriteFormAction(),
                                            TractionUrlGenerator.getReadWriteFormAction(),
                                            TractionUrlGenerator.getReadOnlyFormAction());

  protected CTractionUrl url_search;
  protected TractionUrl url_normal;
  protected TractionUrlGenerator urlgen_normal;

	protected SkinModern skinModern = null;
  //================================
  // CONSTRUCTORS
  //================================
	/**
   *  Creates the printer and prepares the search and normal urls. 
   *<p>
   @param assembly the view assembly. 
   */
  public NewsFooter(ViewAssembly assembly) {
    super(assembly);
    // The context field is read here, after super(assembly), so the superclass constructor must
    // already have set it.
    out = context.getWriter();
    url_search = context.getUrl();
    // A copy is edited, so url_search keeps the find and rsin parameters for the links that need
    // the search state.
    TractionUrl url = url_search.copy();
    url.removeFind();
    url.removeRsin();
    // Stashed normalsdate, normaledate and normalproj values are put back as sdate, edate and
    // proj, so url_normal points at the page as it was before the search.
    NewsHeader.restoreAfterSearch(url);
		// Paging parameters are dropped so the normal url starts from the first chunk.
		url.removeParameter("offset");
		url.removeParameter("chunksize");
    url_normal = url;
    urlgen_normal = url.getUrlGenerator();
		
		// use the modern skin's min/max settings if available:
		if (skin() instanceof SkinModern)
			skinModern = (SkinModern) skin();
  }

  //================================
  // PROPERTIES
  //================================
  
  public boolean printRightColumnOptions() { return true; }
  public boolean showCollectNewspageOption() { return true; }

	/**
	* Function overridden by subclass to specify what projects are to be included
	* in the "Recent Entries" portlet on the home page.
	*/
	public int recentEntriesProjectsMode() { return 1; }

	/** page type used for the skin's min/max lookups
	*/
	public String minMaxPageType() { return "o"; }
	
	/**
	 * Without a modern skin both bounds fall back to NUM_RECENT, so the recent portlet is asked
	 * for exactly 12 entries.
	 */
	public final int minRecent(){return skinModern!=null?skinModern.getMin(minMaxPageType(),"recent"):NUM_RECENT;}
	public final int maxRecent(){return skinModern!=null?skinModern.getMax(minMaxPageType(),"recent"):NUM_RECENT;}

	/**
   *  this method checks if the page is a classic or newsage. useful
   *  for checking for differences. 
   *<p>
   @return returns boolean. 
   */
  public boolean isNewsage() { return false; }

  //===================================================================
	/**
   *  Main method that would distinguish what is printed for the footer portion
   *  of the view. 
   */
  @Override
  public void printFooter() throws IOException {
    // reset to regular url, in case a disambiguator or some other printer tinkered with it:
    context.setUrl(url_normal);

    FooterLinks fl = new FooterLinks(context, url_search);

    Entry main = context.getTractionView().getMainEntry();
    
    Configuration config = context.getViewAssembly().getConfiguration();
    String helplink = config.getProperty(HELPLINK_PROPERTY);
    if (helplink == null) {
      helplink = i18n.core("help_reader");
    }

    // write hidden vars (for useful info, see ModernEntry):
    if (isNewsage()) {
      tss.writeHiddenEntryID(out, ModernEntry.getEntryIdHiddenValue(context.getSharedData().getRegistered()));
    }

    tss.writeBeginFooter(out);

    // Calendar block from the home SDL template, printed only if present.
    // Note that the calendar with date range links has to be done in SDL, since it 
    // uses the Context URL to do the listview output, and we've already set it above to normalURL

    SdlFactory sdl = context.getSdlFactory();
    // The calendar block comes from the home template, not the includes template used by
    // NewsHeader.includeSDL; if either the template or the block is missing, nothing is printed.
    CompiledTemplate includes = sdl.getCompiledTemplate("com.bralatix.sdl.news.home");
    Tag block = null;
    if (includes != null) {
      block = includes.getBlock("calendar");
    }
    if (block != null) {
      Scope scope = sdl.createGlobalScope(includes,context,block);
      block.eval(scope,out);
    }

    //================================
    // User actions (collect)
    //================================

    NewsHeader.includeSDL("right.before.actions", out, context);

    // When an SDL "right.actions" block exists, it replaces every built-in action link below, and
    // the "right.before.actions" and "right.after.actions" blocks still run around it.
    if (!NewsHeader.includeSDL("right.actions",out,context)) {

      tss.writeRightColumnOptions(out);
  
      // The email link and the tool links are built from url_search, so they keep any active
      // search.
      TractionUrlGenerator urlgen = url_search.getUrlGenerator();
  
      String newArticleLink = getNewArticleLink();
      if (newArticleLink != null) {
        tss.writeNewArticleLink(out, newArticleLink);
      }
  
      if (printRightColumnOptions()) {
        tss.writePrinterLink(out, fl.print());
  
        // With a main entry the tools act on that entry; with no main entry they act on the whole
        // view.
        if (main != null) {
          // Print link to email page     
          tss.writeEmailLink(out, urlgen.email(main.getTractionId()));
          
          // Print link to collect the article					
          if (!context.getUser().isVisitor())
            tss.writeCollectArticle(out);
                    
          ViewActionDisplayIterator toolActions =
            context.getTractionView().getViewActionsForTools();
          while (toolActions.hasNext()) {
            ViewActionDisplay curtool = toolActions.next();
            // The entry string is url-encoded twice, but the window url only once; changing either
            // one changes what the tool window receives.
            tss.writeGenericEntryTool(out,
                UrlUtil.getUrlEncoding(             // encoded twice
                  UrlUtil.getUrlEncoding(
                    main.toString())),
                curtool.getActionName(),
                UrlUtil.getUrlEncoding(
                  curtool.getWindowUrl()),
                curtool.getWindowFeatures(),
                curtool.getToolDisplayName());
          }

          printShowCommentsLink(main);
        } else {
          // Print link to collect the whole newspage				
          if (!context.getUser().isVisitor())
            tss.writeCollectAllLink(out);
          
          ViewActionDisplayIterator toolActions =
            context.getTractionView().getViewActionsForTools();
          while (toolActions.hasNext()) {
            ViewActionDisplay curtool = toolActions.next();
            tss.writeGenericViewTool(out,
                curtool.getActionName(),
                UrlUtil.getUrlEncoding(
                  curtool.getWindowUrl()),
                curtool.getWindowFeatures(),
                curtool.getToolDisplayName());
          }
        }
      } else if (showCollectNewspageOption()
        && !context.getUser().isVisitor()) {
          tss.writeCollectNewspageLink(out);
      }
      
      tss.writeAfterLinks(out);
    }
    NewsHeader.includeSDL("right.after.actions", out, context);
    tss.writeAfterRightColumnOptions(out);

    //================================
    // Sidebar portlets
    //================================

    printSidebarEntry();
  
    // useSDL() always returns true here, so the Hashtable-built recent portlet runs only in a
    // subclass that overrides it.
    if (useSDL()) {
      SdlFactory sdl1 = context.getSdlFactory();
      CompiledTemplate includes1 = sdl1.getCompiledTemplate("com.bralatix.sdl.news.home");
      Tag block1 = null;
      if (includes1 != null) {
        block1 = includes1.getBlock("recententries");
      }
      if (block1 != null) {
        Scope scope = sdl1.createGlobalScope(includes1,context,block1);
        // The recent entries block is given a context menu in its scope before it is evaluated.
        ContextMenu_.setCurrentContextMenu_(scope,new ContextMenu_(context));
        block1.eval(scope,out);
      }
    } else {

      // These keys become the portlet configuration through ConfigStore_ in initializePortlet.
      Hashtable<String, Object> recent = new Hashtable<String, Object>();
      recent.put("minentries", minRecent());
      recent.put("maxentries", maxRecent());
      recent.put("projectset", recentEntriesProjectsMode());
  
      RecentEntriesPortlet recentp = new RecentEntriesPortlet();
      NewsEntryList rprinter = new NewsEntryList();
      Portlet cur = initializePortlet(recentp,rprinter,recent,"recent");
  
      if (cur.shouldDisplay()) {
        // print out the portlet
        printSidebarPortlet(cur);
      }
    }

    // ================== (end) =====================

    
    NewsHeader.includeSDL("right.bottom", out, context);


    // The sidebar closes before the footer, so printToEnd must run last.
    tss.writeAfterSidebarPortlets(out);

    // finish off the page
    printToEnd(tss,out,context,fl,helplink);
  }

  /**
   * 
   * a function to print to end of page.
   * 
   * @param tss shared strings 
   * @param out writer
   * @param context context
   * @param fl footer links
   * @param helplink help
   * @throws IOException
   */
  public static void printToEnd(newsShared tss,
                                PrintWriter out,
                                Context context,
                                FooterLinks fl,
                                String helplink) throws IOException {
    // If an SDL "footer" block exists, it replaces the default footer links, but
    // writeAfterFooterSDL is always written.
    if (!NewsHeader.includeSDL("footer",out,context)) {
    
      tss.writeReplacedByFooterSDL(
          out,
          fl.print(),
          fl.privacy(),
          fl.feedback(),
          fl.contact(),
          helplink);
          
    }
    tss.writeAfterFooterSDL(out);

  }

  /**
   * Prints the sidebar entry (if one is configured) as a portlet
   * in the right sidebar.
   */
  public void printSidebarEntry() throws IOException {
    TractionId sidebarId = context.getViewGenUtil().getSidebarEntryId(context, context.getDefaultJournalRequest());
    
    // Nothing is printed when no sidebar entry is configured or when its id is invalid.
    if (sidebarId != null && sidebarId.isValid()) {  
      Hashtable<String, Object> sidebar = new Hashtable<String, Object>();
      sidebar.put("tractionid", sidebarId);
  
      SingleEntryPortlet single = new SingleEntryPortlet();
      NewsSingle sprinter = new NewsSingle();
      Portlet cur = initializePortlet(single, sprinter, sidebar, "medium");
  
      if (cur.shouldDisplay()) {
        // print it out if it should be displayed
        printSidebarPortlet(cur);
        // The spacer is written only after a portlet has been displayed, so the recent portlet
        // follows with a gap.
        tss.writeExtraSpaceBetweenPortlets(out);
      }
    }
  }
  
  /**
   * A function to print out a portlet into the right sidebar
   * 
   * @param portlet The portlet to print out
   */
  public void printSidebarPortlet(Portlet portlet) throws IOException {
    String titlelink = portlet.getTitleLink();
    
    tss.writeBeginSidebarPortlet(out);
    
    if (titlelink != null) {
      tss.writePortletTitleWithLink(out, titlelink, portlet.getTitle());
    } else {
      tss.writePortletTitleNoLink(out, portlet.getTitle());
    }

    tss.writeBeforePortletContent(out);

    // generate() writes the portlet body between the title markup and the closing markup, so this
    // order must not change.
    portlet.generate();

    tss.writeAfterPortletContent(out);

  }

  /**
   * Function to initialize portlet with values from a hashtable
   * @param p The portlet to initialize
   * @param pp The printer for the portlet
   * @param hash The hash from which to initialize portlet
   * @param rendersize The render size of the portlet
   * @return the initialized portlet
   * @throws IOException if initialization fails
   */
  public Portlet initializePortlet(Portlet p, PortletPrinter pp, 
    Hashtable<String, Object> hash, String rendersize) throws IOException {
    // Each portlet gets its own context, which shares this printer's context and default journal
    // request but holds its own assembly.
    TempPortletContext tpc = new TempPortletContext(p, pp);

    p.init(tpc, new ConfigStore_(hash), rendersize);
    // The portlet is initialized before its printer, because the printer's init receives the
    // portlet.
    pp.init(p, tpc, context.getWriter());
    
    return p;
  }

	public void printShowCommentsLink(Entry entry) throws IOException {
		// we don't bother if there aren't at least one comments in this entry:
		int num_com = entry.getCommentCount();
		// A count of zero, or a negative count, prints no link.
		if (num_com < 1)
			return;
	
		TractionUrl cur_url = url_search.copy();
		// Volume 'c' means comments are currently shown, so the link switches brief to 'n'; any
		// other volume links to 'c'.
		char vol_str = context.getDefaultJournalRequest().getVolume();
		String com_show;
		if(vol_str=='c'){
			// curr volume displays comments => provides option to NOT display them
			com_show = "Hide Comments";
			cur_url.setBrief(String.valueOf('n'));
		} else {
			// curr volume doesn't display comments => wants to display them

			com_show = "Show Comments";
			cur_url.setBrief(String.valueOf('c'));
		}
		tss.writeCommentLink(out,cur_url.toString(), com_show, String.valueOf(num_com));
	}
  
  
  protected final String getNewArticleLink() {
    ViewActionDisplay newArticle = ServerConfiguration.getInstance().getViewFactory().
      getViewActionDisplay(context, "Update");
    ViewActionsTool.Wrapper wrapper = new ViewActionsTool.Wrapper(
      "view", null, newArticle, null);
    
    // This returns null when the "Update" action is not shown, and the caller then prints no
    // new-article link.
    if (wrapper.show()) {
      return wrapper.getUrl();
    }
    return null;
  }

	protected boolean useSDL() { return true; }

}
