/*
 * Prints the top of the news page: the HTML head, the context menu, the logo header, the
 * date-range and slice links, the left column of section, admin and account links, and the section
 * locator. The constructor must run first because it fixes the state the printing uses: when the
 * URL has no end date it installs the user's default slice in the context URL and the journal
 * request, and it builds two URL generators from that adjusted URL. It may also redirect a search
 * sent from the news form to the search form. Most blocks are printed only when includeSDL finds
 * no template block of the same name to print instead.
 */
package com.bralatix.template.news;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Logo;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ServerPermissions;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.AbstractPrinter;
import com.bralatix.sdk.view.StackedEntryFormat;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewCompleteException;
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.template.classic.RsDisambiguator;
import com.bralatix.template.modern.ModernHeader;
import com.bralatix.template.modern.SectionLocator;
import com.bralatix.template.news.html.newsShared;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.view.contextmenu.ContextMenu_;

@Deprecated
public class NewsHeader extends AbstractPrinter {

  public static final String VIEWNAME_PROPERTY = "viewname";

  protected ViewGenUtil util;
  protected PrintWriter out;
  protected FormParser formparser;
  /**
   * Built from the current URL with find and rsin removed and the stashed normal* parameters
   * restored; used for the today link, the RSS link, the logo image and the login return address.
   */
  protected TractionUrlGenerator urlgen;
  /**
   * Only find is removed here, so rsin stays; section, admin and account links are built from this
   * one.
   */
  protected TractionUrlGenerator urlgen_nosearch;
  protected User user;
  protected CJournalRequest jreq;
  protected TitleProvider titles;
  /**
   * The user's default slice; it becomes the end date when the URL gives none, and it is the date
   * used by the Home and Headlines links.
   */
  protected String defaultHomeSlice;

  protected newsShared tss = new newsShared(TractionUrlGenerator.getReadWriteFormAction(),
                                            TractionUrlGenerator.getReadWriteFormAction(),
                                            TractionUrlGenerator.getReadOnlyFormAction());

  /**
   * Stays null until printHeaderImpl creates it.
   */
  protected ContextMenu_ cm;

  /**
   * map parameters from stashed parameters e.g. normalsdate -> sdate
   */
  public final static void restoreAfterSearch(TractionUrl copy) {
    // Each stashed value overrides its counterpart only when present, so a URL without normalsdate
    // keeps its own sdate; these are the three parameters the redirect below stores before leaving
    // the news view.
    String sdate = copy.getParameter("normalsdate");
    if (sdate != null)
      copy.setSdate(sdate);
    String edate = copy.getParameter("normaledate");
    if (edate != null)
      copy.setEdate(edate);
    String proj = copy.getParameter("normalproj");
    if (proj != null)
      copy.setProj(proj);
  }

  /**
   * Constructor. Sets global variables, applies the default home slice if no end date
   * is given, and redirects plain news-form searches to the search form.
   * 
   * @param assembly the view assembly.
   */
  public NewsHeader(ViewAssembly assembly) {
    super(assembly);
    this.out = context.getWriter();

    this.util = context.getViewGenUtil();
    formparser = context.getFormParser();

    user = context.getUser();

    jreq = getMainJournalRequest();
    defaultHomeSlice = context.getUser().getUserPreferences(context).getDefaultSlice();
    CTractionUrl url = context.getUrl();
    // With no end date the slice becomes edate; the copied URL replaces the context URL, and a
    // copied journal request gets the sdate-to-slice focus range and is set both as the default
    // and as the view's main request, so later code and printHeaderImpl see the same range.
    if (url.getEdate() == null) {
      TractionUrl mod = url.copy();
      String edate = defaultHomeSlice; 
      mod.setEdate(edate);

      context.setUrl(mod);

      JournalRequest modjreq = jreq.copy();
      modjreq.setFocusRange(new StandardDateRange(mod.getSdate(),edate));

      context.setDefaultJournalRequest(modjreq);
      view().setMainJournalRequest(modjreq); 
      jreq = modjreq;
    }

    // Create a "normal" url with the search parameters trimmed away
    TractionUrl copy = context.getUrl().copy();
    // The copy is taken after the possible edate rewrite, so both generators carry the default
    // slice.
    copy.removeFind();
    copy.removeRsin();
    NewsHeader.restoreAfterSearch(copy);
    urlgen = copy.getUrlGenerator();

    // Create a UrlGenerator without the find parameter
    TractionUrl nosearch_url = context.getUrl().copy();
    nosearch_url.removeFind();
    urlgen_nosearch = nosearch_url.getUrlGenerator();

    // Redirect a search submitted from the news form to the search form
    CTractionUrl current = context.getUrl();
    // Redirects only a submitted search that came from the news form and is not already a
    // search-type view.
    if (current.getParameter("wassearch")!=null &&
        current.getParameter("newsform")!=null &&
        !"search".equals(current.getType()))
    {
      // trimToNull turns a blank rsin into null so no redirect happens; a non-null result is
      // non-empty, so charAt(0) is in range, and an rsin starting with '/' is left alone.
      String rsin = StringUtils.trimToNull(current.getRsin());
      if (rsin!=null && rsin.charAt(0)!='/') {
        TractionUrl redirect = current.copy();
        redirect.setForm("modernsearchform");
        redirect.setParameter("searchfor",rsin);
        redirect.setParameter("normalsdate",redirect.getSdate());
        redirect.setParameter("normaledate",redirect.getEdate());
        redirect.setParameter("normalproj",redirect.getProj());
        // These parameters are kept across the search form; the three normal* values let
        // restoreAfterSearch put the news page's dates and project back afterwards.
        redirect.setParameter("stickyparams","chunksize,offset,normalsdate,normaledate,normalproj");
        redirect.setParameter("fb_submit","Search");
        redirect.setParameter("newsform","true");
        try {
          context.sendRedirectAndCompleteView(redirect.toString());
        } catch (IOException io) {
          // The constructor declares no checked exception, so the IOException is rethrown
          // unchecked.
          throw new TractionRuntimeException(io);
        }
      }
    }

    this.titles = context.getViewAssembly().getTitles();
  }

  //================================
  // PRINTER IMPLEMENTATION
  //================================

  @Override
  public void printHeader() throws IOException {
    //Print out a rapid-selector disambiguator if needed
    AmbiguousExpression exp = context.getAmbiguousRapidSelectorExpression();
    // An ambiguous rapid-selector expression replaces the whole header with the disambiguator, and
    // the exception ends the view so no later printer writes.
    if (exp != null) {
      RsDisambiguator disambiguator = new RsDisambiguator(context, exp, out);
      disambiguator.printDisambiguator();
      throw new ViewCompleteException(); // let others know we're done with this view...
    }

    // timedEnd sits in finally so the timing closes even when printing throws.
    long start = Debug.view.timedStart("Printing header...");
    try {
      printHeaderImpl();
    } finally {
      Debug.view.timedEnd(start);
    }
  }

  private final void printHeaderImpl() throws IOException {
    // defaultString turns a null expiration message into an empty string, so the header always
    // receives text.
    String licenseExpirationHtml = StringUtils.defaultString(context.getServer().getLicenseSummary(context).getUpcomingExpirationMessageHtml());
    
    // The today link is the search-free URL with both dates removed.
    TractionUrl today = urlgen.getUrl(context).copy();
    today.removeSdate();
    today.removeEdate();
    String todayLink = today.toString();
		
    //===============================
    // HEAD stylesheets
    //===============================
    tss.writeOpen(out,titles.getHtmlTitle() );
    util.writeStylesheets(out);
    tss.writeAfterStylesheets(out);

    //is SDL script, which we invoke if present. used to include javascript in the head
    includeSDL("script", out, context);
		
    //is RSS link
    tss.writeHeadRemainder(out,urlgen.skin("rss"));

    //===============================
    // Context menu
    //===============================

    cm = new ContextMenu_(context);
    cm.printMenu(out);

    //================================
    // Header section
    //================================

    if (!includeSDL("header", out, context)) {

      // The built-in logo header is written only when there is no "header" SDL block.
      Logo logo = context.getLogo();
      Icon logoImg = logo.getImage();
      tss.writeReplacedByHeaderSDL(out,logo.getLink(),logo.getText(),
                                      logoImg.getImageURL(urlgen),
                                      logoImg.getWidthHTML(),
                                      logoImg.getHeightHTML(), licenseExpirationHtml);
    }
    tss.writeAfterHeaderSDL(out, todayLink, long_date().format(context.getTodaysDate()));

    // ================================
    // Perspective/Date range links
    // ================================
		
    DateRange focusRange = jreq.getFocusRange();
    int focusUnit = focusRange.getRangeUnit();
    // For a range unit of 15 the back/forward range and the slice links are skipped; the closing
    // writes after each block still happen.
    if (focusUnit != 15) {
      tss.writeDateRange(out,
                         urlgen.backSlice(),
                         ModernHeader.makeDateRange(focusRange, context),
                         urlgen.forwardSlice());
      tss.writeAfterPerspectiveRange(out);
    }
    tss.writeAfterDateRange(out);

    // Slice links
    if (focusUnit != 15) {
      tss.writeSliceLinks(out,todayLink);
    }
    tss.writeAfterSliceLinks(out);

    //================================
    // Section links
    //================================

    // start left side:
    if (!includeSDL("left.main",out,context)) {

      tss.writeReplacedByLeftSideSDL(out,urlgen_nosearch.view("home",defaultHomeSlice));
      // sel carries the name still to be marked; once writeSectionLink marks it, it returns null
      // so no later link matches. The default getSelectedSection returns null, so nothing is
      // marked unless a subclass overrides it.
      String sel = getSelectedSection();
      sel = writeSectionLink(urlgen_nosearch.view("headlines",defaultHomeSlice),"Headlines",sel);

      // Personal section link if applicable:
      JournalRequest req = jreq.copy();
      // The copied request uses a stacked format and no search; it is only queried per project to
      // decide whether a section link is bold, which is when it has any entries.
      req.setEntryFormat(new StackedEntryFormat());
      req.setSearch(null);

      Project personal = context.getSdkFactory().createProject(user.getName());

      if (personal.isValid()) {
        req.setProject(personal);
        // The personal link is passed null as selection and its result is dropped, so it is never
        // marked and leaves sel unchanged.
        writeSectionLink(urlgen_nosearch.view("np",personal),"Personal Section",null,context.getJournal().getEntries(req).hasNext());
      }

      // Other project section links:
      ProjectIterator iter = context.getProjects().getReadIterator();
      while (iter.hasNext()) {
        Project cur = (Project) iter.next();
        req.setProject(cur);
        sel = writeSectionLink(urlgen_nosearch.view("np",cur),cur.getName(),sel,context.getJournal().getEntries(req).hasNext());
      }

      CTractionUrl url = context.getUrl();
      // The search box is prefilled with rsin only when the URL has no find parameter; otherwise
      // it is empty.
      tss.writeAfterSectionLinks(out, url.toForm(), url.getFind() == null ? context.getUrl().getRsin() : "", urlgen_nosearch.search());

			if(context.getUser().isBuiltInAccount()) {
				tss.writeCollector(out, urlgen_nosearch.collector(context));
			}

      ServerPermissions sperms = context.getServer().getPermissions(context);
      if (sperms.isProjectAdmin()) {
        tss.writeProjectSetup(out, urlgen_nosearch.projectSetup());
      }
      if (sperms.isServerAdmin()) {
        tss.writeServerSetup(out, urlgen_nosearch.serverSetup());
      }
			if(!context.getUser().isVisitor()){
				tss.writeAccountInfo(out, urlgen_nosearch.userPreferences(context.getUser()), context.getUser().getName());
			}
			// Visitors get a sign-in link that returns to this page; everyone else gets a sign-out
			// link.
			tss.writeAccountTools( 
				out, context.getUser().isVisitor()?urlgen_nosearch.login(urlgen.here(), SecurityViolationType.Welcome.getMessage()):urlgen_nosearch.logout(),
				context.getUser().isVisitor() ? "Sign In" : "Sign Out"
			);

      includeSDL("left.newsfeedlinks",out,context);
      tss.writeEndReplacedByLeftSideSDL(out);
    }
    includeSDL("left.bottom", out, context);
    tss.writeAfterLeftSideSDL(out);

    //================================
    // Section locator
    //================================

    printSectionLocator();
    tss.writeAfterSectionLocator(out);
    // Flushing pushes the header to the client before the body is generated.
    out.flush();
  }

  public String getSelectedSection() { return null; }

  /**
   * Matching uses the plain name, while the written text may carry bold tags; returns null after
   * writing the selected link, otherwise returns selected unchanged.
   */
  public String writeSectionLink(String url, String name, String selected, boolean showBold) throws IOException {
    String p_name = name;
    if (showBold) {
      p_name = "<b>" + name + "</b>";
    }
    if (selected != null && selected.equals(name)) {
      tss.writeSelectedSectionLink(out,url,p_name);
      return null;
    } 
  
    tss.writeSectionLink(out,url,p_name);
    return selected;
  }

  /**
   * Same selection rule as the bold variant, but always writes the plain name.
   */
  public String writeSectionLink(String url, String name, String selected) throws IOException {
    if (selected != null && selected.equals(name)) {
      tss.writeSelectedSectionLink(out,url,name);
      return null;
    } 
  
    tss.writeSectionLink(out,url,name);
    return selected;
  }

  //================================
  // some helper functions
  //================================

  //--------------------------------
  // section locator
  //--------------------------------

  /**
   * Prints the section locator.
   */
  public void printSectionLocator() throws IOException {
    // Passes whether the request covers all projects plus its project list, so the locator can
    // show the current section under "Front Page".
    SectionLocator.print(out,"Front Page", jreq.includesAllProjects(), jreq.getProjects(),
                         titles.getSectionTitle(),
                         urlgen_nosearch);
  }

  //--------------------------------
  // date format helper
  //--------------------------------

  protected DateFormat longDate_ = null; // created lazily
  /**
   * The formatter is built on first use and reused by this printer afterwards.
   */
  protected final DateFormat long_date() {
    if (longDate_ == null)
      longDate_ = DateFormats.getDateInstance(DateFormat.LONG);
    return longDate_;
  }

  //================================
  // statics
  //================================

  public static final boolean includeSDL(String name, PrintWriter out, Context context) throws IOException {
    // Looks up the named block in the news includes template; it returns true only when a block
    // was found and evaluated, which callers use to skip their built-in output.
    SdlFactory sdl = context.getSdlFactory();
    CompiledTemplate includes = sdl.getCompiledTemplate("com.bralatix.sdl.news.includes");
    Tag block = null;
    if (includes != null) {
      block = includes.getBlock(name);
    }
    if (block != null) {
      Scope scope = sdl.createGlobalScope(includes,context,block);
      block.eval(scope,out);
      return true;
    }
    return false;
  }

}
