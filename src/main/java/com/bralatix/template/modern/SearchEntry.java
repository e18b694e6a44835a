/*
 * Renders a search results page as HTML, printing into the context writer through the
 * `searchResults` (sr) and `modernSE` (se) templates. The constructor copies the main journal
 * request into search-result format and derives a "normal" URL with the search, paging and form
 * parameters stripped. It also reads the chunk size and scope from a `SearchCookie` and builds
 * term highlighters when search terms exist. `printBeforeEntries` writes the header, the sort,
 * scope and chunk controls, and opens the body form; each `printEntry` call adds to the entry and
 * item counts, the displayed ids and the label tallies. `printAfterEntries` closes the form and
 * writes paging, the footer and the sidebar. `cm` is created in `printBeforeEntries`, so that
 * method must run before `printEntry`.
 */
package com.bralatix.template.modern;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.Logo;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.http.RequestData;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.BasicTermHighlighter;
import com.bralatix.sdk.util.ClassicViewGenUtil;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.SearchResultHighlighter;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.bralatix.sdk.view.AbstractPrinter;
import com.bralatix.sdk.view.ChunkNavigation;
import com.bralatix.sdk.view.OnThisPage;
import com.bralatix.sdk.view.OnThisPageEntry;
import com.bralatix.sdk.view.SearchResultEntryFormat;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.template.classic.ClassicEntry;
import com.bralatix.template.modern.html.modernSE;
import com.bralatix.template.modern.html.searchResults;
import com.bralatix.view.modern.SearchCookie;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.sdk.view.OnThisPage_;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.view.contextmenu.ContextMenu_;

/**
 *
 * Implementation of the Search Results View
 *
 */
@Deprecated
public class SearchEntry extends AbstractPrinter
{

  // The default collection of hidden parameters to "make sticky"
  public static final String OUTGOING_STICKY_BY_DEFAULT = "normalsdate,normaledate,normalproj,form";


  // check for details on the attachments and summary headers
  public static boolean INCLUDE_DETAILS = true;
  
  protected ViewGenUtil util;
  protected PrintWriter out;
  protected FormParser formparser;

  /**
   * `urlgen_search` keeps the search and sticky parameters, for links that stay in the results;
   * `urlgen_normal` builds links that leave the results, such as entry titles, authors, labels and
   * new searches.
   */
  protected TractionUrlGenerator urlgen_search;
  protected TractionUrlGenerator urlgen_normal;

  protected CTractionUrl url_search;                      // the search results url
  protected CTractionUrl url_normal;                     // the "normal" url (no search sticky params, etc)
  
  protected JournalRequest jreq;
  protected DateFormat df;
  protected DateFormat tf;
  /**
   * Counts entries printed by `printEntry`; zero makes `printAfterEntries` write the no-match
   * message and `printNumEntries` explain the empty view.
   */
  protected int numentries = 0;
  /**
   * Counts only the items after the first (title) item of each entry, so an entry with a title and
   * three paragraphs adds 3.
   */
  protected int numitems = 0;
  protected searchResults sr = new searchResults(TractionUrlGenerator.getReadOnlyFormAction());
  protected modernSE se;
  protected ContextMenu_ cm;
  protected int iconPlacement = 1;
  /**
   * Ids in display order, written as one hidden value when `printAfterEntries` closes the body
   * form.
   */
  protected Vector<TractionId> entriesDisplayed = new Vector<TractionId>();
  protected String formHiddens;
  protected int chunk;
  protected int offset;
  protected SearchCookie sc;
  
  /**
   * Both stay null unless the search is active and has at least one term; `highlight` then returns
   * text unchanged, and `printEntry` picks its item layout on whether `body_highlighter` is null.
   */
  protected SearchResultHighlighter body_highlighter = null;
  protected SearchResultHighlighter title_highlighter = null;

  public SearchEntry(ViewAssembly assembly)
  {
    super(assembly);
    out = context.getWriter();
    util = context.getViewGenUtil();
    formparser = context.getFormParser();

    // the sidebar uses the modern_collector window settings for its tool windows
    se = new modernSE(ViewActionDisplay.findWindowFeatures(context.getUserAgent(), "modern_collector_window_features", "modern_collector_window_width", "modern_collector_window_height"), TractionUrlGenerator.getReadOnlyFormAction());
  
    TractionView view = view();
    // Works on a copy, then installs it back as the main request at the end of this block, so the
    // view fetches entries with the search-result entry format.
    jreq = view.getMainJournalRequest().copy();

    jreq.setVolume('y');

    // change the entry format to the search result format
    jreq.setEntryFormat(new SearchResultEntryFormat(jreq.getEntryFormat()));
    view.setMainJournalRequest(jreq);

    df = util.getDateFormat();
    tf = util.getTimeFormat();
    iconPlacement = ClassicEntry.showIcons(context);

    // this is the "search" url -- i.e. this url sticks around while you navigate through the search results
    url_search = context.getUrl();
    urlgen_search = url_search.getUrlGenerator();

    // build the "normal" url from a copy of the current one, restoring the values
    // that were kept sticky while in the search results
    RequestData reqdata = context.getRequest().getRequestData();
    TractionUrl url = context.getUrl().copy();
    url.removeParameter("style");
    url.removeFind();    // remove any search
    url.removeRsin();    // remove any RS data

    // get the "calendar" related stuff from the search results "sticky" values
    url.setSdate(reqdata.getValue("normalsdate"));
    url.setEdate(reqdata.getValue("normaledate"));
    url.setProj(reqdata.getValue("normalproj"));

    // remove the backed-up values of the calendar params, saved while you were in search results
    url.removeParameter("normalsdate");
    url.removeParameter("normaledate");
    url.removeParameter("normalproj");

    // remove the paging parameters and the form, too, since we're going back to the main view
    url.removeParameter("offset");
    url.removeParameter("chunksize");
    url.removeForm();

    // and set it back to the context
    context.setUrl(url);

    url_normal = url;
    urlgen_normal = url.getUrlGenerator();

    // Hidden inputs for the normal URL, printed inside the body form at the end of
    // `printBeforeEntries`.
    formHiddens = url.toForm();

    // get the chunk info
    sc = new SearchCookie(context, url_search, 2);
    chunk = sc.chunkSize;
    offset = jreq.getResultsOffset();

    // prepare the highlighters for the title and the body when there are search terms
    if (jreq.getSearchActive() && jreq.getSearch() != null) {
      List<String> terms = jreq.getSearch().getSearchTerms();
      
      if (!CollectionsUtil.isNullOrEmpty(terms)) {
        Configuration skinConfig = skin().getConfiguration();
        

        // Same terms and configuration for both; only the last flag differs, marking the second
        // highlighter as the title one that `highlight` selects for `isTitle`.
        body_highlighter = ClassicViewGenUtil.createClassicSearchResultHighlighter(terms, BasicTermHighlighter.DEFAULT_FOR_HTML, skinConfig, false);
        title_highlighter = ClassicViewGenUtil.createClassicSearchResultHighlighter(terms, BasicTermHighlighter.DEFAULT_FOR_HTML, skinConfig, true); // true => highlight title
      }
    }
  }

  
  @Override
  public void printBeforeEntries()
    throws IOException
  {
    sr.writeOpen(out);
    util.writeStylesheets(out);
    util.writeOldStylesheetLinks(out);

    // url_search has the list of sticky params

    TractionUrl headerHiddens = url_search.copy();
    headerHiddens.setParameter("stickyparams", OUTGOING_STICKY_BY_DEFAULT);
    headerHiddens.removeParameter("chunksize");
    headerHiddens.removeForm();
    TractionUrl rsHiddens = url_search.copy();
    rsHiddens.setForm("modernheader");
    rsHiddens.removeParameter("style");
    rsHiddens.removeParameter("stickyparams");
    TractionUrl newsearchHiddens = url_normal.copy();
    newsearchHiddens.removeForm();
    sr.writeAfterStylesheets(out, rsHiddens.toForm(), newsearchHiddens.toForm());

    Logo logo = context.getLogo();
    Icon logoImg = logo.getImage();
    // `cm` is created only here, and `printEntry` calls it for every entry, so
    // `printBeforeEntries` must run first.
    cm = new ContextMenu_(context);
    cm.printMenu(out);
    sr.writeAfterContextMenu(out, headerHiddens.toForm(), logo.getLink(), logo.getText(),
			       logoImg.getImageURL(context.getUrl().getUrlGenerator()),
			       logoImg.getWidthHTML(), logoImg.getHeightHTML());
    SectionLocator.print(out, "Front Page",
         jreq.includesAllProjects(), jreq.getProjects(),
         "Search Results", urlgen_normal);
    sr.writeAfterSectionLocator(out);

    // write the chunk size options, marking the current one as selected
    int[] chunkSizes = ModernEntry.CHUNK_SIZES;
    boolean printedChunk = false;

    for (int chunkSize : chunkSizes) {
      if (chunkSize == chunk) {
        sr.writeChunkSize(out, String.valueOf(chunkSize), sel(true));
        printedChunk = true;
      } else {
        sr.writeChunkSize(out, String.valueOf(chunkSize), sel(false));
      }
    }

    if (!printedChunk) {
      sr.writeChunkSize(out, String.valueOf(chunk), sel(true));
    }


    sr.writeAfterHeaderChunkSizes(out, HtmlUtil.sel(jreq.getSortOrder() == 2),
                                  HtmlUtil.sel(jreq.getSortOrder() == 1));
    String text = (jreq.isSingleProject() ? "Current Projects"
                   : "Current Projects");
    // `section` is selected when `searchScope` is 1 and `site` when it is 0; any other value
    // selects neither.
    sr.writeValOption(out, "section", sel(sc.searchScope == 1), text);
    sr.writeValOption(out, "site", sel(sc.searchScope == 0), "All Projects");
    sr.writeAfterHeaderScopeOptions(out, urlgen_normal.search());
    // Stays empty when there is no search, and the blank check below then skips the "search for"
    // line.
    String searchexp = "";
    if (jreq.getSearch() != null)
      searchexp = jreq.getSearch().getInfixExpression();
    String dispSearchExp = searchexp;
    // Cuts expressions over 80 characters to their first 75 plus " ...", so a 100-character
    // expression shows as 79 characters. The full expression is still passed as the attribute
    // value.
    if (dispSearchExp.length() > 80)
    {
      dispSearchExp = dispSearchExp.substring(0, 75) + " ...";
    }
    DateRange focusRange = jreq.getFocusRange();
    DateFormat long_date = DateFormats.getDateInstance(DateFormat.LONG);
    String daterange = long_date.format(focusRange.getBeginDate()) + " - " +
      long_date.format(focusRange.getEndDate());

    // Offset is removed so the back and forward slice links start at the first page of the new
    // range instead of the current page offset.
    TractionUrl url_slice = url_search.copy();
    url_slice.removeParameter("offset");
    TractionUrlGenerator urlgen_slice = url_slice.getUrlGenerator();
    sr.writeBeginEntrySection(out, urlgen_slice.backSlice(), daterange,
       urlgen_slice.forwardSlice());

    if (StringUtils.isNotBlank(dispSearchExp))
    {
      sr.writeSearchFor(out, HtmlUtil.getTagAttributeValue(searchexp),
        HtmlUtil.getLiteralText(dispSearchExp));
    }
    sr.writeAfterSearchFor(out);    
    sr.writeBeginContentDiv(out, ModernEntry.divtopSearch(logoImg));
    // Opens the body form that `printAfterEntries` closes with `writeCloseBodyForm`; every entry
    // is written inside it.
    sr.writeBeginBodyForm(out, jreq.getProject().getName());
    out.println(formHiddens);


  }

  /**
   * Picks the title or body highlighter, returns the text unchanged when that one is null, and
   * otherwise highlights HTML to HTML with metering options. The `finally` block ends the timing
   * even if highlighting throws.
   */
  private final String highlight(String text, boolean isTitle) {
      SearchResultHighlighter highlighter = isTitle ? title_highlighter : body_highlighter;
      
      if (highlighter == null) {
          return text;
      }

      long start = Debug.timing.timedStart("Highlight terms...");
      try {
          return highlighter.getHighlightedText(text, TextFormat.HTML, TextFormat.HTML, SearchResultHighlighter.SimpleStaticOptions.createInstanceWithMetering(isTitle, false, Meter.snippetItemHighlight, Meter.snippetItemNoHighlight));
      } finally {
          Debug.timing.timedEnd(start);
      }
  }


  /**
   *  Displays one search result entry and its matching content.
   */

  @Override
  public void printEntry(Entry msg)
    throws IOException
  {
    // Each call adds one to `numentries` and records the id for the hidden list written after the
    // entries.
    numentries++;

    // get various basic pieces of info
    TractionId id = msg.getTractionId();
    String fqname = id.getName();

    entriesDisplayed.addElement(id);

    ItemIterator iter = msg.getItems();
    // The first item is taken without a `hasNext` check, so each entry must have at least one
    // item. Its content becomes the title, highlighted with the title highlighter.
    Item curitem = iter.next();

    // One context-menu handler, built from the first item's entry, is reused for every matching
    // item of this entry.
    String onContextMenu = cm.getOnContextMenu(id, curitem.getEntry());
    String content = curitem.getContent();
    Date entrydate = msg.getDate();

    sr.writeBeginEntry(out, onContextMenu,
           msg.getTitleURL(urlgen_normal),
           highlight(content, true),
           fqname,
           df.format(entrydate),
           tf.format(entrydate),
           urlgen_normal.userDetails(msg.getAuthor()),
           msg.getAuthor().getName());

    // show the editor only when someone other than the author updated the entry
    if (msg.hasUpdates() && !msg.getAuthor().equals(msg.getUpdateAuthor())) {
      sr.writeEditedBy(out, urlgen_normal.userDetails(msg.getUpdateAuthor()), msg.getUpdateAuthor().getName());
    }

    // With no attachments nothing is written and no details block is opened; one attachment writes
    // the singular form, and more write their count. `writeAfterDetails` runs in every case.
    if (INCLUDE_DETAILS) {
      int numattachments =  msg.getAttachments().size();
      switch (numattachments) {
      case 0:
        break;
      case 1:
        sr.writeBeginEntryDetails(out);
        sr.writeAttachment(out);
        break;
      default:
        sr.writeBeginEntryDetails(out);
        sr.writeAttachments(out, String.valueOf(numattachments));
        break;
      }
    }

    sr.writeAfterDetails(out);

    // With highlighting, the remaining items are joined with two spaces and highlighted as one
    // block. Items "a", "b", "c" give "a  b  c" and add 3 to `numitems`.
    if (body_highlighter != null) {
        // join the remaining items and highlight them as one block
        StringBuilder body = new StringBuilder();

        // The first remaining item is appended without the separator, so the block never starts
        // with spaces.
        if (iter.hasNext()) {
            body.append(iter.next().getContent());
            numitems++;
        }

        while (iter.hasNext()) {
            body.append("  ").append(iter.next().getContent());
            numitems++;
        }

        String show = highlight(body.toString(), false);
        
        // An empty result, for example when the entry had only its title item, writes no matching
        // item.
        if (!show.isEmpty()) {
            sr.writeMatchingItem(out, onContextMenu, show);
        }
    } else {
        // list each of the remaining matching paragraphs
        while (iter.hasNext()) {
            // Without highlighting, each remaining item is written separately, followed by a
            // context-menu icon.
            curitem = iter.next();
            numitems++;

            // add an ellipsis at the end of abbreviated text
            TractionId skip = curitem.getEllipsesTargetId(); // null if no ellipsis is necessary
            content = curitem.getContent();
            // A non-null ellipsis target marks abbreviated text, which gets " ..." appended.
            if (skip != null) {
                content += " ...";
            }

            sr.writeMatchingItem(out, onContextMenu, content);
            cm.printMenuIcon(out, id);
        }
    }

    sr.writeAfterMatchingItems(out);

    // looks up labels
    LabelIterator labeliter = msg.getAllLabels().getNormal();
    // Labels are written with a separator before every label but the first. Each label is tallied
    // once: inside the loop before it is replaced, and the last one after the loop. For A, B, C
    // the order is A, separator, count A, B, separator, count B, C, count C.
    if (labeliter.hasNext()) {
      Label cur = labeliter.next();
      sr.writeEntryLabel(out,
             urlgen_normal.label(cur),
             cur.getName());

      while (labeliter.hasNext()) {
        // the separator goes before the next element
        sr.writeEntryLabelSep(out);
        incrementLabelCount(cur);
        cur = labeliter.next();
        sr.writeEntryLabel(out,
               urlgen_normal.label(cur),
               cur.getName());
      }

      // keep track of on this page elements
	  incrementLabelCount(cur);
    }
    else {
      sr.writeEntryLabelNone(out);
    }

    // looks up comments
    int num_comment = msg.getCommentCount();
    // The comments link uses a copy of the current URL with brief set to 'c'. A count above 1
    // writes the number, exactly 1 writes the singular link, and 0 or less writes nothing.
    TractionUrl commentsUrl = context.getUrl().copy();
    commentsUrl.setBrief(String.valueOf('c'));

    if (num_comment > 1) {
      sr.writeNumComments(out,
         msg.getTitleURL(commentsUrl.getUrlGenerator()),
         String.valueOf(num_comment));
    }
    else if (num_comment == 1) {
      sr.writeOneComment(out, msg.getTitleURL(commentsUrl.getUrlGenerator()));
    }

    sr.writeEndEntry(out);
  }

  public boolean showSendPage()
  { return true; }
  public boolean showPrintOption()
  { return true; }
  public boolean showCollectOption()
  { return true; }

  @Override
  public void printAfterEntries()
    throws IOException
  { 
    // `numentries` is zero only when `printEntry` never ran for this page.
    if (numentries == 0)
    { sr.writeNoMatches(out); }

    sr.writeCloseBodyForm(out, ModernEntry.getEntryIdHiddenValue(entriesDisplayed));
    TractionView view = view();

    // Built the same way as the header hidden set, so the footer form submits the same sticky
    // parameters.
    TractionUrl footerHiddens = url_search.copy();
    footerHiddens.setParameter("stickyparams", OUTGOING_STICKY_BY_DEFAULT);
    footerHiddens.removeParameter("chunksize");
    footerHiddens.removeForm();
    sr.writeBeginFooter(out, footerHiddens.toForm());
    ChunkNavigation chunknav = view.getChunkNavigation();
    // Paging is written only when chunk navigation exists and allows next/previous links. Pages
    // run 1 to the total, with the current page as plain text. A divider is added next to previous
    // and next only when those links are non-null, so on page 1 of 3 the output is 1, 2, 3,
    // divider, next.
    if (chunknav != null && chunknav.showNextPrevLinks())
    {
      int numpages = chunknav.getTotalChunkCount();
      int curpage = chunknav.getCurrentChunkNumber();
      // The page base comes from the search URL, so page links keep the search, with the form set
      // to "searchheader".
      TractionUrl pagebase = chunknav.createPageBaseUrl(url_search);
      pagebase.setForm("searchheader");
      String prevlink = chunknav.getPreviousChunkUrl(pagebase);
      String nextlink = chunknav.getNextChunkUrl(pagebase);
      sr.writeBeginNextPrevLinks(out);
      if (prevlink != null)
      {
        sr.writePreviousChunk(out, prevlink);
        sr.writeNextPreviousDivider(out);
      }
      for (int i=1; i<=numpages; i++)
      {
        if (curpage == i)
        {
          sr.writeCurrentPageNumber(out, String.valueOf(i));
        }
        else
        {
          sr.writePageNumber(out, chunknav.getChunkUrl(pagebase, i), String.valueOf(i));
        }
      }
      if (nextlink != null)
      {
        sr.writeNextPreviousDivider(out);
        sr.writeNextChunk(out, nextlink);
      }
      sr.writeAfterNextChunk(out);
    }
    sr.writeAfterNextPrevLinks(out);

    // Same chunk-size option logic as in the header, using the same `chunk` value.
    int[] chunkSizes = ModernEntry.CHUNK_SIZES;
    boolean printedChunk = false;

    for (int chunkSize : chunkSizes)
    {
      if (chunkSize == chunk)
      {
        sr.writeChunkSize(out, String.valueOf(chunkSize), sel(true));
        printedChunk = true;
      }
      else
      {
        sr.writeChunkSize(out, String.valueOf(chunkSize), sel(false));
      }
    }

    if (!printedChunk)
    {
      sr.writeChunkSize(out, String.valueOf(chunk), sel(true));
    }


    sr.writeAfterFooterChunkSizes(out, HtmlUtil.sel(jreq.getSortOrder() == 2),
               HtmlUtil.sel(jreq.getSortOrder() == 1));
    String text = (jreq.isSingleProject() ? "Current Projects"
       : "Current Projects");
    sr.writeValOption(out, "section", sel(sc.searchScope == 1), text);
    sr.writeValOption(out, "site", sel(sc.searchScope == 0), "All Projects");
    sr.writeAfterFooterScopeOptions(out, urlgen_normal.search());

    // Footer links are built from the normal URL, so they lead out of the search results.
    FooterLinks fl = new FooterLinks(context, url_normal);
    String print = fl.print();
    sr.writeFooterLinks(out, print, fl.privacy(), fl.feedback(), fl.contact(), fl.help());
    sr.writeCloseContentDiv(out);

    se.writeBeginSidebar(out, ModernEntry.divtopSidebar(context.getLogo().getImage()));
    Entry main = view.getMainEntry();
    ViewActionDisplayIterator toolActions = view.getViewActionsForTools();
    // The tools section and its divider are written only when at least one tool action exists.
    if (toolActions.hasNext())
    {
      se.writeToolsSectionDivider(out);
      writeActions(toolActions, main);
      se.writeCloseSection(out);
    }
    se.writeCollectorTip(out);

    // newsfeed
    printNewsfeedLinks();
    printProjectShareFilesPortlet();
    se.writeEndSidebar(out);
    se.writeCallResize(out);
    se.writeEndPage(out);
  }


  /**
   * Writes each action as a sidebar option, with "_top" as the default window name. When `main` is
   * null a view-level option is written; otherwise an entry option carries `main.toString()`
   * URL-encoded twice. The icon variants are used only when the action has a tool icon.
   */
  public void writeActions(ViewActionDisplayIterator actions, Entry main) throws IOException
  {
    while (actions.hasNext())
    {
      ViewActionDisplay curtool = actions.next();
      String targetWindowName = curtool.getWindowName();
      if (targetWindowName == null)
      {
        targetWindowName = "_top";
      }
      Icon curicon = curtool.getToolIcon();

      if (main == null)  // system level tool option
      {
        if (curicon != null)
        {
          se.writeGenericViewToolOption(out,
                curtool.getActionName(),
                UrlUtil.getUrlEncoding(curtool.getWindowUrl()),
                targetWindowName,
                curtool.getWindowFeatures(),
                curicon.getImageURL(context.getUrl().getUrlGenerator()),
                curicon.getWidthHTML(), curicon.getHeightHTML(),
                curtool.getToolDisplayName() );
        }
        else
        {
          se.writeGenericViewToolNoIconOption(out,
                curtool.getActionName(),
                UrlUtil.getUrlEncoding(curtool.getWindowUrl()),
                targetWindowName,
                curtool.getWindowFeatures(),
                curtool.getToolDisplayName());
        }
      }
      else
      {
        if (curicon != null)
        {
          se.writeGenericEntryToolOption(out,
                UrlUtil.getUrlEncoding(UrlUtil.getUrlEncoding(main.toString())),
                curtool.getActionName(),
                UrlUtil.getUrlEncoding(curtool.getWindowUrl()),
                targetWindowName,
                curtool.getWindowFeatures(),
                curicon.getImageURL(context.getUrl().getUrlGenerator()),
                curicon.getWidthHTML(), curicon.getHeightHTML(),
                curtool.getToolDisplayName());
        }
        else
        {
          se.writeGenericEntryToolNoIconOption(out,
                UrlUtil.getUrlEncoding(UrlUtil.getUrlEncoding(main.toString())),
                curtool.getActionName(),
                UrlUtil.getUrlEncoding(curtool.getWindowUrl()),
                targetWindowName,
                curtool.getWindowFeatures(),
                curtool.getToolDisplayName());
        }
      }
    }
  }


  public void printNewsfeedLinks()
    throws IOException
  {
    // print out the project or site newsfeed, except for single, multi and sdlinclude displays
    String type = context.getUrl().getParameter("type");
    // Skipped for the single, multi and sdlinclude types; otherwise the "rss" and "atom" blocks of
    // the elements template are each evaluated in their own global scope between the begin and end
    // newsfeed markup.
    if (!(type.equals("single") || type.equals("multi") || type.equals("sdlinclude")))
    {
      SdlFactory sdl = context.getSdlFactory();
      CompiledTemplate template = sdl.getCompiledTemplate("com.bralatix.sdl.lib.elements");
      Tag rsslink = template.getBlock("rss");
      Tag atomlink = template.getBlock("atom");
      Scope rssscope = sdl.createGlobalScope(template, context, rsslink);
      Scope atomscope = sdl.createGlobalScope(template, context, atomlink);
      se.writeBeginNewsfeedLinks(out);
      rsslink.eval(rssscope, out);
      atomlink.eval(atomscope, out);
      se.writeEndNewsfeedLinks(out);
    }
  }


  public void printProjectShareFilesPortlet()
    throws IOException
  {
    // print out the project share files block
    CJournalRequest jreq = context.getDefaultJournalRequest();
    if (jreq.isSingleProject())
    {
      SdlFactory sdl = context.getSdlFactory();
      CompiledTemplate template = sdl.getCompiledTemplate("com.bralatix.sdl.lib.elements");
      Tag pshareportlet = template.getBlock("sharedfolderportlet.projectshare");
      Scope scope = sdl.createGlobalScope(template, context, pshareportlet);

      // The CSS class variables are set on the scope before evaluation so the portlet block
      // renders with these classes.
      scope.setVariable("sharefolderportletclass", "");
      scope.setVariable("sharefolderTDclass", "contentgrey size3");
      scope.setVariable("sharefoldericonTDclass", "contentgrey size3");
      scope.setVariable("webfolderlinkSPANClass", "contentgrey size3");
      scope.setVariable("sharefileTDclass", "contentgrey size3");
      scope.setVariable("modifyBUTTONclass", "size3");
      scope.setVariable("attachmentTDclass", "contentgrey");
      scope.setVariable("attachmentnumberSPANclass", "size3");
      scope.setVariable("attachmentsizeSPANclass", "");

      se.writeBeginProjectShareFilesPortlet(out);
      pshareportlet.eval(scope, out);
      se.writeEndProjectShareFilesPortlet(out);
    }
  }

  /**
   * Cached after the first call; the first call creates the long date format and later calls reuse
   * it.
   */
  protected DateFormat longDate_ = null;
  protected final DateFormat long_date()
  {
    if (longDate_ == null)
    {
      longDate_ = DateFormats.getDateInstance(DateFormat.LONG);
    }
    return longDate_;
  }


  /**
   * Reports counts and the elapsed time since the thread's master start time. Singular nouns are
   * used only for a count of exactly 1, and seconds are shown with at most two fraction digits.
   * For example, 3 items, 1 entry and 1234 ms give "3 paragraphs from 1 article in 1.23 seconds",
   * with separators depending on the default locale.
   */
  public void printNumEntries()
    throws IOException
  {

      long curtime = System.currentTimeMillis();
      long elapsed = (curtime - ThreadLocalData.getMasterStartTime());

      // format the number strings to include the correct
      // ending 's' for plurality:
      String numParagraphs = numitems + " paragraph";
      if (numitems != 1)
        numParagraphs += "s";

      String numArticles = numentries + " article";
      if (numentries != 1)
        numArticles += "s";

      NumberFormat fmt = NumberFormat.getInstance();
      fmt.setMaximumFractionDigits(2);

      String numSeconds = fmt.format(((double) elapsed) / 1000.0) + " seconds";

      String msg = numParagraphs + " from " + numArticles + " in " + numSeconds;
      se.writeNumEntries(out, msg);
      if (numentries == 0)
      {
	ModernEntry.explainEmptyView(context, out);
      }
  }

  /**
   * Per-label tallies filled by `incrementLabelCount` during `printEntry` and read by
   * `printOnThisPage`.
   */
  protected com.bralatix.sdk.view.OnThisPage onThisPage =
    new core.traction.sdk.view.OnThisPage_();
  /**
   * Keys the tally by label name, creating it on first use, and adds the traction id of the
   * labelled item.
   */
  protected void incrementLabelCount(Label label)
  {
    onThisPage.getOrCreate(label.getLabelName()).addEntry(label.getItem().getTractionId());
  }

  /**
   * Writes nothing when no labels were tallied; otherwise writes each label's link, display name
   * and count between the begin and after markup.
   */
  protected void printOnThisPage()
    throws IOException
  {
    Iterator<? extends OnThisPageEntry> iter = onThisPage.getAll().iterator();
    if (iter.hasNext())
    {
      se.writeBeginOnThisPage(out);
      while (iter.hasNext())
      {
        OnThisPageEntry cur = iter.next();
        se.writeTopicCount(out,
               context.getUrl().getUrlGenerator().onThisPage(cur),
               cur.getLabelDisplayName(jreq),
               String.valueOf(cur.getCount()));
      }
      se.writeAfterTopicCounts(out);
    }
  }

  /**
   * The leading space lets the value be placed directly inside an option tag's attributes; false
   * yields an empty string.
   */
  private static String sel(boolean s)
  {
    if (s)
      return " selected";
    else
      return "";
  }


}
