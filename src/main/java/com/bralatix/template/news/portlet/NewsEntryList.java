package com.bralatix.template.news.portlet;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.sdk.view.portlet.EntryListPortlet;
import com.bralatix.sdk.view.portlet.Portlet;
import com.bralatix.sdk.view.portlet.PortletContext;
import com.bralatix.sdk.view.portlet.PortletPrinter;
import com.bralatix.template.news.html.newsShared;
import com.bralatix.template.news.portlet.html.newsPortlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;

/* PortletPrinter for EntryListPortlets */

/**
   Various subclasses of this for different kinds of EntryList portlet
 
   
   <p>For subtypes:
   <ul>
   <li>There should be a writeTopNonLinkedTitle method for those
   titles which are (sort of) title links but unanchored (like "New
   this Month"). 
   <li>There should be writeHighlightingLink type methods
   for those entry list portlets which are immediately followed by a
   "MORE" link that should be highlighted with the current color.
   </ul>
 
*/
@Deprecated
public class NewsEntryList extends PortletPrinter
{
    /**
     * Render size key that selects renderRecentEntries in printPortlet; any other unknown or null
     * size falls through to renderSmall.
     */
    public static final String SIZE_RECENT_ENTRIES = "recent";
    
    
    /// Style to use for the large title items
    public String getLargeTitleSizeStyle() { return "size5";   }
    
    /**
     * Built once per printer instance; the first two constructor arguments are both the read-write
     * form action and the third is the read-only one.
     */
    newsShared tss = new newsShared(TractionUrlGenerator.getReadWriteFormAction(), 
            TractionUrlGenerator.getReadWriteFormAction(),
            TractionUrlGenerator.getReadOnlyFormAction());
    
    newsPortlets tsp = new newsPortlets();

    EntryListPortlet elp;
    Context context;
    ViewGenUtil util;

    /**
       The TractionUrlGenerator for the entire rendering of the
       current page.
     */
    TractionUrlGenerator urlgen;
    
    /**
     * Taken from the portlet in init, but the render methods ask elp.getJournalRequest() again for
     * hadMoreResults rather than reading this field.
     */
    CJournalRequest jreq; // portlet's.  jreq.hadMoreResults() for the "More" link
    DateRange focusRange;
    boolean printTimeNotDate; ///< print the time instead of the date in entries

    /**
       Formats for date and time.
   @see #printTimeNotDate
     */
    DateFormat df, tf;
    
    /**
     * Must run before any print method, since every field used by the render and print methods is
     * set here and left null until then.
     */
    public void init(Portlet portlet, 
                     PortletContext pcontext,
                     PrintWriter out) {
        super.init(portlet, pcontext, out);
        elp = (EntryListPortlet)portlet;
        context = pcontext.getContext();
        util = context.getViewGenUtil();
        urlgen = context.getUrl().getUrlGenerator();
        
        jreq = elp.getJournalRequest(); 
        focusRange = jreq.getFocusRange();
        // Times replace dates only for a focus range of unit 10 with no forward or backward
        // extension, so any extended range of that unit still prints dates.
        printTimeNotDate = focusRange.getRangeUnit() == 10
            && focusRange.getForwardExtend() == 0
            && focusRange.getBackwardExtend() == 0; 

        df = util.getDateFormat();
        tf = util.getTimeFormat();
    }

   /**

      Implements all EntryList print. The print<i>size</i>Entry
      functions determine how to print each entry in the overall list.
      Also contains most of the logic for "Print More" behavior
 
    */
    public void printPortlet(String rendersize)
        throws IOException
    {
        // A string switch; the null label below sends a missing size to renderSmall instead of
        // throwing NullPointerException.
        switch (rendersize) {
        case "large":
            renderLarge();
            break;
        case "medium":
            renderMedium();
            break;
        case "compact":
            renderCompact();
            break;
        case SIZE_RECENT_ENTRIES:
            renderRecentEntries();
            break;
        case null, default:
            renderSmall();
            break;
        }
    }

     /// "Date" or "Time" of a msg (based on {@link #printTimeNotDate}
    public String getDateString( Entry msg ) {
        // Small and recent rows use this single string, while large and compact rows always print
        // both the date and the time.
        return printTimeNotDate ?
            tf.format( msg.getDate() )
            : df.format( msg.getDate() ) ;
    }
    
    /**
     * The first three entries print in full and the rest compactly, so a list of 5 gives 3 large
     * rows and 2 compact rows.
     */
    public void renderLarge()
        throws IOException
    {
        int count = 0;
        
        EntryIterator iter = elp.getEntries();
        
        while (iter.hasNext()) {
            Entry msg = iter.next();
            if (++count <= 3) {
                printLargeEntry(msg);
            }
            else {
                printCompactEntry(msg);
            }
        }
        
        // The "More" link is written after the list only when the request reports results beyond
        // those iterated.
        if (elp.getJournalRequest().hadMoreResults()) {
            tsp.writeMoreLink(out, portlet.getTitleLink(), portlet.getTitle());
        }
    }
    
    /**
     * Same split as renderLarge; it differs only if a subclass overrides printMediumEntry.
     */
    public void renderMedium()
        throws IOException
    {
        int count=0;
        
        
        EntryIterator iter = elp.getEntries();
        while (iter.hasNext()) {
            Entry msg = iter.next();
            
            if (++count <= 3) {
                printMediumEntry(msg);
            }
            else {
                printCompactEntry(msg);
            }
        }
        if (elp.getJournalRequest().hadMoreResults()) {
            tsp.writeMoreLink(out, portlet.getTitleLink(), portlet.getTitle());
        }
    }


    public void renderCompact()
        throws IOException
    {
        EntryIterator iter = elp.getEntries();
        
        while (iter.hasNext()) {
            Entry msg = iter.next();
            printCompactEntry(msg);
        }
        
        if (elp.getJournalRequest().hadMoreResults()) {
            tsp.writeMoreLink(out, portlet.getTitleLink(), portlet.getTitle());
        }
    }
    
    
    public void renderSmall()
        throws IOException
    {
        EntryIterator iter = elp.getEntries();
        
        while (iter.hasNext()) {
            Entry msg = iter.next();
            printSmallEntry(msg);
        }
        
        if (elp.getJournalRequest().hadMoreResults()) {
            tsp.writeMoreLink(out, portlet.getTitleLink(), portlet.getTitle());
        }
    }

    /**
       The "recent entries" portlet.
 
    */
    public void renderRecentEntries()
        throws IOException
    {
        EntryIterator iter = elp.getEntries();
        
        while (iter.hasNext()) {
            Entry msg = iter.next();
            printRecentEntry(msg);
        }
        
        if (elp.getJournalRequest().hadMoreResults()) {
            tsp.writeMoreLink(out, portlet.getTitleLink(), portlet.getTitle());
        }
    }

    /**
     * Final so subclasses cannot change it, and printMediumEntry relies on it. The first item is
     * taken as the title without checking hasNext, so an entry with no items fails here; all later
     * items print as the body.
     */
    public final void printLargeEntry(Entry msg) throws IOException {
        ItemIterator items = msg.getItems();
        Item title = items.next();
        
        tsp.writeBeginLargeEntry(out, msg.getTitleURL(urlgen),
                                 title.getContent(), msg.getAuthor().getName());
        
        while (items.hasNext()) {
            Item curitem = items.next();
            tsp.writeLargeItem(out, curitem.getContent());
        }
        
        tsp.writeEndLargeEntry(out, df.format(msg.getDate()),
                               tf.format(msg.getDate()));
    }
    
    public void printMediumEntry(Entry msg) throws IOException {
        printLargeEntry(msg);
    }

    /**
     * Uses getTitleItem rather than the first item of getItems, unlike printLargeEntry.
     */
    public void printCompactEntry(Entry msg) throws IOException {
        tsp.writeCompactEntry(out, msg.getTitleURL(urlgen),
                              msg.getTitleItem().getContent(),
                              df.format(msg.getDate()), tf.format(msg.getDate()));
    }
    
    public void printSmallEntry(Entry msg) throws IOException {
        tsp.writeSmallEntryRow(out, msg.getTitleURL(urlgen),
                               msg.getTitleItem().getContent(), getDateString(msg));
    }

    /**
     * Writes through tss (the shared news templates), not tsp like the other row printers.
     */
    public void printRecentEntry(Entry msg) throws IOException {
        tss.writeRecentEntryRow(out, msg.getTitleURL(urlgen),
                               msg.getTitleItem().getContent(), getDateString(msg));
    }
}
