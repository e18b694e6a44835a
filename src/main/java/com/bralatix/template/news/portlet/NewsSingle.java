/*
 * Renders one entry's body as a single HTML row whose size style depends on the requested render
 * size. init has to run first, because it casts the portlet to SingleEntryPortlet and printPortlet
 * reads that field.
 */
package com.bralatix.template.news.portlet;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.view.portlet.Portlet;
import com.bralatix.sdk.view.portlet.PortletContext;
import com.bralatix.sdk.view.portlet.PortletPrinter;
import com.bralatix.sdk.view.portlet.SingleEntryPortlet;
import com.bralatix.template.news.portlet.html.newsPortlets;

import java.io.IOException;
import java.io.PrintWriter;

@Deprecated
public class NewsSingle extends PortletPrinter
{
    newsPortlets tsp = new newsPortlets();

    SingleEntryPortlet sep;
    Context context;
    TractionUrlGenerator urlgen;
    
    public void init(Portlet portlet, 
                     PortletContext pcontext,
                     PrintWriter out) {
        super.init(portlet, pcontext, out);
        sep = (SingleEntryPortlet)portlet;
    }
    

    public void printPortlet(String rendersize)
        throws IOException {
        
        Entry entry = sep.getSingleEntry(); 
        StringBuilder content = new StringBuilder(); 
        ItemIterator items = entry.getItems(); 
        
        // This assumes the entry has at least one item, because next() is called without a
        // hasNext() check.
        items.next();                     // First item is the title of the entry
        
        while (items.hasNext()) {         // Add all body items
            content.append(items.next().getContent());  
            // The separator goes only between body items, so the items a, b and c become
            // a<br><br>b<br><br>c<br>. An entry with only a title gives just "<br>".
            if (items.hasNext())
                content.append("<br><br>");
        }
        content.append("<br>");          // make sure the row shows up
        tsp.writeSingleEntryRow(out, getSizeStyle(rendersize),
                                content.toString());
    }

    /**
     * "large" maps to size4 and "small" to size2. Null and any other value, such as "medium", map
     * to size3.
     */
    public String getSizeStyle(String size) {
        switch(size) {
        case "large": return "size4";
        case "small": return "size2";
        case null, default: return "size3";
        }
    }
}
