package com.bralatix.template.xml;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.BasicTermHighlighter;
import com.bralatix.sdk.util.ClassicViewGenUtil;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.SearchResultHighlighter;
import com.bralatix.sdk.util.SearchTermHighlighter;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.XmlUtil;
import com.bralatix.sdk.view.AbstractPrinter;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.template.xml.html.searchresults;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
   This class prints a single entry in the search results.
 
 
   <p> The following configuration variables allow for alteration of the
   default highlighting of search terms.
   
   <table>
    
   <tr>
   <td>searchresults_text_before_hit</td>
   <td>Text prepended before each matching search word in the plain-text version of the result snippet.
                The default value is "(".</td>
   </tr>
  
   <tr>
   <td>searchresults_text_after_hit</td>
   <td>Text appended after each matching search word in the plain-text version of the result snippet.
                The default value is ")".</td>
   </tr>
  
   <tr>
   <td>searchresults_html_before_hit</td>
   <td>HTML markup prepended before each matching search word in the HTML version of the result snippet.
                The default value is "&lt;i&gt;&lt;b&gt;".</td>
   </tr>
  
   <tr>
   <td>searchresults_html_after_hit</td>
   <td>HTML markup appended after each matching search word in the HTML version of the result snippet.
                 The default value is "&lt;/b&gt;&lt;/i&gt;".</td>
   </tr>
   </table>

 */
@Deprecated
public class SearchResultsEntry extends AbstractPrinter
{
    /**
     * URL parameter; only the exact string "true" turns label filtering on.
     */
    private static final String HIDE_OTHER_LABELS = "hideotherlabels"; 
    
    public static final String KEY_SEARCHRESULTS_TEXT_BEFORE_HIT = "searchresults_text_before_hit";
    public static final String KEY_SEARCHRESULTS_TEXT_AFTER_HIT = "searchresults_text_after_hit";
    public static final String KEY_SEARCHRESULTS_HTML_BEFORE_HIT = "searchresults_html_before_hit";
    public static final String KEY_SEARCHRESULTS_HTML_AFTER_HIT = "searchresults_html_after_hit";
    
    protected ViewGenUtil util;
    protected PrintWriter out;
    protected FormParser formparser;
    protected TractionUrlGenerator urlgen_normal;
    protected CJournalRequest jreq;
    
    protected searchresults sr;
    
    protected DateFormat df;
    
    protected boolean hideOtherLabels;
    protected Set<? extends LabelName> searchLabels = null;
    
    protected String textBefore = "(";
    protected String textAfter = ")";
    protected String htmlBefore = "<i><b>";
    protected String htmlAfter = "</b></i>";
    
    public SearchResultsEntry(ViewAssembly assembly) {
        super(assembly);
        out = context.getWriter();
        util = context.getViewGenUtil();
        formparser = context.getFormParser();
        jreq = getMainJournalRequest();
        sr = new searchresults();
        // Dates use the HTTP date format in the thread's time zone, so submit and update times
        // agree with other HTTP-formatted output.
        df = DateFormats.getHttpDateFormat(ThreadLocalData.getTimeZone());
        
        // Works on a copy so that removing parameters below leaves the request URL untouched; the
        // text highlight strings are read before that removal, from URL parameters with the skin
        // configuration as fallback. The HTML ones are markup in the snippet, so only the skin
        // configuration sets them.
        TractionUrl url = context.getUrl().copy();
        GetProperty skin = context.getViewAssembly().getSkin().getConfiguration();
        GetProperty urlOrSkin = url.withDefaults(skin);
        textBefore = SimpleProperties.loadString(urlOrSkin, KEY_SEARCHRESULTS_TEXT_BEFORE_HIT, textBefore);
        textAfter = SimpleProperties.loadString(urlOrSkin, KEY_SEARCHRESULTS_TEXT_AFTER_HIT, textAfter);
        htmlBefore = SimpleProperties.loadString(skin, KEY_SEARCHRESULTS_HTML_BEFORE_HIT, htmlBefore);
        htmlAfter = SimpleProperties.loadString(skin, KEY_SEARCHRESULTS_HTML_AFTER_HIT, htmlAfter);
        
        // Client, rsin, theme, lang and style are stripped so generated links carry only the entry
        // identity, not this XML view's presentation settings.
        url.removeClient();
        url.removeRsin();
        url.removeParameter("theme");
        url.removeParameter("lang");
        url.removeParameter("style");
        urlgen_normal = url.getUrlGenerator(); 
        hideOtherLabels = "true".equals(context.getUrl().getParameter(HIDE_OTHER_LABELS));
    }
    
   /**
      Prints the XML declaration and the opening of the search results.
 
    */
    public void printBeforeEntries() throws IOException
    {
        // The content type must be set before any output, and the declaration must be the first
        // line of the document.
        context.getResponse().setContentType("text/xml");
        out.println("<?xml version=\"1.0\" standalone=\"yes\"?>");
        sr.writeBeginSearchResults(out);
    }
    
    public void printEntry(Entry msg) throws IOException
    {
        TractionId id = msg.getTractionId(); 
        sr.writeBeginEntry(out, XmlUtil.getLiteralText(urlgen_normal.singleEntry(id)),
                msg.hasUpdates() ? "true" : "false",
                msg.hasReferences() ? "true" : "false",
                id.getProject().getName(),
                String.valueOf(id.getEntry()));
        // Every value placed in the XML goes through getLiteralText, except the project name,
        // entry number, author and updater names, and label names.
        sr.writeSubmitDate(out, XmlUtil.getLiteralText(df.format(msg.getDate()))); 
        sr.writeUpdateDate(out, XmlUtil.getLiteralText(df.format(msg.getDateUpdated()))); 
        User author = msg.getAuthor();
        sr.writeAuthor(out, XmlUtil.getLiteralText(urlgen_normal.userDetails(author)), author.getName()); 
        User updater = msg.getUpdateAuthor();
        sr.writeUpdater(out, XmlUtil.getLiteralText(urlgen_normal.userDetails(updater)), updater.getName()); 
        sr.writeBeginLabels(out);
        
        LabelIterator alllabels = msg.getAllLabels().getNormal(); 
        while (alllabels.hasNext()) {
            printLabel(alllabels.next());
        }
        sr.writeEndLabels(out);
        
        ItemIterator itemiter = msg.getItems();
        sr.writeBeginTitle(out); 
        // The first item is the title; an entry with no items fails here.
        printItem(itemiter.next());
        sr.writeEndTitle(out); 

        // Without a search, an empty term list is passed, so the snippets are produced with no
        // terms highlighted.
        List<String> terms = jreq.getSearch() != null ? jreq.getSearch().getSearchTerms() : Collections.emptyList();
        SearchTermHighlighter highlightHtml = new BasicTermHighlighter(htmlBefore, htmlAfter);
        SearchTermHighlighter highlightText = new BasicTermHighlighter(textBefore, textAfter);
        CTractionUrl url = context.getUrl(); 
        SearchResultHighlighter html = ClassicViewGenUtil.createClassicSearchResultHighlighter(terms, highlightHtml, url, false);
        SearchResultHighlighter text = ClassicViewGenUtil.createClassicSearchResultHighlighter(terms, highlightText, url, false);

        sr.writeBeginSnippet(out);
        // Both snippets start from HTML text; the plain one converts to text only and uses the
        // text markers, which default to "(" and ")".
        sr.writeSnippetContent(out, "text/html", XmlUtil.getLiteralText((ClassicViewGenUtil.getHighlightedText(msg, html, TextFormat.HTML, TextFormat.HTML))));
        sr.writeSnippetContent(out, "text/plain", XmlUtil.getLiteralText((ClassicViewGenUtil.getHighlightedText(msg, text, TextFormat.HTML, TextFormat.TEXT_ONLY))));
        sr.writeEndSnippet(out);

        sr.writeEndEntry(out);
    }
    
    public void printItem(Item curitem) throws IOException
    {
        sr.writeBeginItem(out, String.valueOf(curitem.getId()),
                String.valueOf(curitem.getNumber()), XmlUtil.getLiteralText(curitem.getContent()));
        
        LabelIterator iter = curitem.getLabels().getNormal(); 
        while (iter.hasNext()) {
            printLabel(iter.next());
        }
        sr.writeEndItem(out);
    }
    
    public void printLabel(Label cur) throws IOException
    {
        LabelName ln = cur.getLabelName(); 

        // check for hideOtherLabels
        if (hideOtherLabels)
        {
            // lazy init
            if (searchLabels == null)
                searchLabels = context.getUrl().getLabelNames(); 
            
            // only show if this label is one of the search labels
            if (!searchLabels.stream().anyMatch(ln::equals))
                return;
        }
        
        // The label's name is printed relative to its own project, and its project name is written
        // separately.
        sr.writeLabel(out, ln.getProject().getName(), 
                ln.getName(ln.getProject()), XmlUtil.getLiteralText(urlgen_normal.label(cur))); 
    }

    
    public void printAfterEntries() throws IOException
    {
        sr.writeEndSearchResults(out);
    }
}
