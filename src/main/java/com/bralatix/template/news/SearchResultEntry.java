/*
 * Renders news search results, one entry per result, with the search terms highlighted in titles
 * and bodies. The constructor replaces the main journal request with a copy that uses a
 * search-result entry format. It also builds a URL generator, urlgen_normal, whose links point
 * outside the search, and creates the two highlighters only when the request carries search terms.
 * printBeforeEntries opens the listing, shows the search expression and creates the context menu
 * cm that printEntry relies on, so it has to run before any entry is printed. printEntry counts
 * each entry into numentries, which printAfterEntries checks to decide whether to explain an empty
 * view.
 */
package com.bralatix.template.news;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.BasicTermHighlighter;
import com.bralatix.sdk.util.ClassicViewGenUtil;
import com.bralatix.sdk.util.SearchResultHighlighter;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.bralatix.sdk.view.SearchResultEntryFormat;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.template.modern.ModernEntry;
import com.bralatix.template.news.html.newsSearchResults;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import tsi.sdk.view.contextmenu.ContextMenu_;

/**
 * Print entries for individual search results.
 */
@Deprecated
public class SearchResultEntry extends NewsEntry {

    /**
     * View-config key; when true, result links are built from the plain fully qualified URL
     * instead of the cleaned-up search URL.
     */
    public static final String SIMPLE_ENTRY_LINKS = "simpleentrylinks";

    protected newsSearchResults tssr = new newsSearchResults();
    /**
     * Generator for title, author and user links on each result; set once in the constructor.
     */
    protected TractionUrlGenerator urlgen_normal;
    
    /**
     * Code to highlight search results.
     */
    protected SearchResultHighlighter body_highlighter = null;
    /**
     * The title highlighter is built with its last flag true and the body one with false; both
     * stay null when there are no search terms, which turns highlighting off.
     */
    protected SearchResultHighlighter title_highlighter = null;

    /** Constructor. */
    public SearchResultEntry(ViewAssembly assembly) {
        super(assembly);

        // replace the format, but use the old format as a prototype
        JournalRequest jreq = getMainJournalRequest().copy();

        // The copy is changed and installed as the main request, and also stored in jreq so later
        // calls see the same search parameters.
        jreq.setVolume('y');
        jreq.setEntryFormat(new SearchResultEntryFormat(jreq.getEntryFormat()));
        view().setMainJournalRequest(jreq);
        this.jreq = jreq; // we need up-to-date search params

        TractionUrl url = context.getUrl().copy();

        if (SimpleProperties.loadBoolean(viewConfig(), SIMPLE_ENTRY_LINKS, false)) {
            // Simple mode starts from the fully qualified URL and drops only its sdate parameter.
            TractionUrl simple = context.getSdkFactory().createUrl(url.getFullyQualified());
            simple.removeSdate(true);

            url = simple;

        } else {
            // Otherwise the search, rsin and paging parameters are stripped, and
            // restoreAfterSearch is applied to the copy.
            url.removeFind();
            url.removeRsin();

            NewsHeader.restoreAfterSearch(url);

            url.removeParameter("offset");
            url.removeParameter("chunksize");
        }

        urlgen_normal = url.getUrlGenerator();

        // create the highlighter, if there is a search
        if (jreq.getSearchActive() && jreq.getSearch() != null) {
            List<String> terms = jreq.getSearch().getSearchTerms();

            // Highlighters are created only for an active search with a non-empty term list;
            // otherwise both fields stay null.
            if (!CollectionsUtil.isNullOrEmpty(terms)) {
                Configuration skinConfig = context.getViewAssembly().getSkin().getConfiguration();

                this.body_highlighter = ClassicViewGenUtil.createClassicSearchResultHighlighter(
                        terms, BasicTermHighlighter.DEFAULT_FOR_HTML, skinConfig, false);
                this.title_highlighter = ClassicViewGenUtil.createClassicSearchResultHighlighter(
                        terms, BasicTermHighlighter.DEFAULT_FOR_HTML, skinConfig, true);
            }
        }
    }

    /** 
     * Print the opening tag for the entry listing, then fill up with
     * individual entries.
     */ 
    @Override
    public void printBeforeEntries() throws IOException {
        super.printBeforeEntries();

        tssr.writeBeginSearchResults(out);

        if (jreq.getSearchActive()) {
            String searchexp = jreq.getSearch().getInfixExpression();
            String dispSearchExp = searchexp;
            // An 80-character expression is shown as its first 55 characters plus " ...", 59 in
            // all; the full expression is passed alongside it.
            if (dispSearchExp.length() > 60) {
                dispSearchExp = dispSearchExp.substring(0, 55) + " ...";
            }

            tssr.writeSearchExpression(out, searchexp, dispSearchExp);

        }

        tssr.writeAfterSearchExpression(out);

        // printEntry uses cm for every row, so this must happen before entries are printed.
        cm = new ContextMenu_(context);
    }

    /**
     * Highlight the specified text if necessary.
     */
    private final String highlight(String text, boolean isTitle) {
        // Callers must first check that the chosen highlighter is non-null, as printEntry does.
        SearchResultHighlighter highlighter = isTitle ? this.title_highlighter : this.body_highlighter;

        long start = Debug.timing.timedStart("Highlight terms...");
        try {
            return highlighter.getHighlightedText(text, 
                                                  TextFormat.HTML,
                                                  TextFormat.HTML, 
                                                  SearchResultHighlighter.SimpleStaticOptions.createInstanceWithMetering(isTitle,
                                                                                                 false, 
                                                                                                 Meter.snippetItemHighlight,
                                                                                                 Meter.snippetItemNoHighlight));
        } finally {
            // Closing the timing in finally keeps it balanced even if highlighting throws.
            Debug.timing.timedEnd(start);
        }
    }

    /** 
     * Print a particular entry.
     */ 
    @Override
    public void printEntry(Entry msg) throws IOException {
        ItemIterator items = msg.getItems();

        // The first item is treated as the title and the second as the lead; the lead may be null,
        // but a title is assumed.
        Item title = items.next();
        Item lead = items.next();

        String titletext = title.getContent();
        if (this.title_highlighter != null) {
            titletext = highlight(titletext, true);
        }

        tssr.writeSearchResultRow(out,
                                  cm.getOnContextMenu(msg.getTractionId(), msg),
                                  UrlUtil.getUrlEncoding(title.getTractionId().toString()),
                                  msg.getTitleURL(urlgen_normal),
                                  titletext);

        if (lead != null) {

            // With highlighting, the lead and all remaining items are joined with two spaces and
            // highlighted as a single block in one row.
            if (this.body_highlighter != null) {
                // fold the lead and the remaining items together for highlighting
                StringBuilder body = new StringBuilder();

                body.append(lead.getContent());
                
                while (items.hasNext()) { 
                    body.append("  ");
                    body.append(items.next().getContent());
                }
            
                // Here the context menu is tied to the entry id, and no per-item menu icons are
                // printed.
                tssr.writeLeadItemRow(out,
                                      urlgen_normal.userDetails(msg.getAuthor()),
                                      msg.getAuthor().getName(),
                                      cm.getOnContextMenu(msg.getTractionId(), msg),
                                      highlight(body.toString(), false));

                // no context menu for the item box when highlighting
                
                // for single-item entries, the details are part of
                // this item row rather than a seperate body row
                printEntryDetails(msg);                
                tssr.writeAfterItemRow(out);
            
            } else {
                // Without highlighting, the lead and each later item get their own row, context
                // menu and menu icon.
                tssr.writeLeadItemRow(out,
                                      urlgen_normal.userDetails(msg.getAuthor()),
                                      msg.getAuthor().getName(),
                                      cm.getOnContextMenu(lead.getTractionId(), msg),
                                      lead.getContent());
                
                cm.printMenuIcon(out, lead.getTractionId());
            
                // for single-item entries, the details are part of
                // this item row rather than a seperate body row
                if (!items.hasNext()) {
                    printEntryDetails(msg);                
                }
                
                tssr.writeAfterItemRow(out);
            
                while (items.hasNext()) { 
                    Item cur = items.next();
                    tssr.writeItemRow(out, 
                                      cm.getOnContextMenu(cur.getTractionId(), msg), 
                                      cur.getContent());
        
                    cm.printMenuIcon(out, cur.getTractionId());
        
                    // for single-item entries, the details are part of this
                    // item row rather than a seperate body row
                    if (!items.hasNext()) {
                        printEntryDetails(msg);                
                    }
        
                    tssr.writeAfterItemRow(out);
                }
            }
        }

        tssr.writeAfterEntry(out);

        // Every printed entry is counted; printAfterEntries relies on the count.
        numentries++;
    }
    
    public void printEntryDetails(Entry msg) throws IOException {
        Date entrydate = msg.getDate();

        // The same entry date is written twice, once through df and once through tf.
        tssr.writeEntryDetails(out,
                               df.format(entrydate),
                               tf.format(entrydate));
    }
    

    /** 
     * Print the close tag for the entry listing.
     */ 
    @Override
    public void printAfterEntries() throws IOException {

        tssr.writeEndSearchResults(out);

        // The empty-view explanation appears only when nothing was printed and the default request
        // has no active search, so an empty search result gets none.
        if (this.numentries == 0) {

            CJournalRequest rawReq = context.getDefaultJournalRequest();
            if (!rawReq.getSearchActive()) {
                ModernEntry.explainEmptyView(context, out);
            }

        }

        // The superclass's closing output comes after the search-results list is closed.
        super.printAfterEntries();
    }

    // Search results don't show attachment size or description.

    @Override
    public boolean showAttachmentSize() { return false; }

    @Override
    public boolean showAttachmentDesc() { return false; }

}
