/*
 * Renders a label-usage portlet as a table with one row per label usage, each row linking to the
 * label through the page's URL generator. init has to run before printPortlet, because it casts
 * the portlet to LabelUsagePortlet and caches the context, the URL generator and the current
 * project that printPortlet reads. The rendersize argument is ignored, so every size gives the
 * same table.
 */
package com.bralatix.template.news.portlet;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelUsage;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.iter.LabelUsageIterator;
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.sdk.view.portlet.LabelUsagePortlet;
import com.bralatix.sdk.view.portlet.Portlet;
import com.bralatix.sdk.view.portlet.PortletContext;
import com.bralatix.sdk.view.portlet.PortletPrinter;
import com.bralatix.template.news.portlet.html.newsPortlets;

import java.io.IOException;
import java.io.PrintWriter;

/**
   This is used for "Labels this week" and "Entry Counts by Label"
 */
@Deprecated
public class NewsLabelUsage extends PortletPrinter
{
    
    
    newsPortlets tsp = new newsPortlets();
    
    LabelUsagePortlet lup;
    Context context;
    ViewGenUtil util;
    TractionUrlGenerator urlgen;
    Project curproj;
    
    public void init(Portlet portlet, 
                     PortletContext pcontext,
                     PrintWriter out) {
        super.init(portlet, pcontext, out);
        lup = (LabelUsagePortlet)portlet;
        context = pcontext.getContext();
        util = context.getViewGenUtil();
        urlgen = context.getUrl().getUrlGenerator();
        // The project comes from the portlet context's journal request, and label names are
        // shortened relative to it.
        curproj = pcontext.getJournalRequest().getProject();
    }
    

   /**

      Label Usage table.

 
    */
    public void printPortlet(String rendersize)
        throws IOException
    {
        LabelUsageIterator iter = lup.getLabelUsage(); 
        if (iter.hasNext()) {
            while (iter.hasNext()) {
                LabelUsage cur = iter.next(); 
                LabelName curlabel = cur.getLabelName(); 
                // Any count not above zero takes the else branch, so a count of 0 gives a row with
                // only the link and the short name.
                if (cur.getEntryCount() > 0) {
                    tsp.writeNormalLabelUsageRow(out, urlgen.label(curlabel),
                                                 curlabel.getShortName(curproj),
                                                 String.valueOf(cur.getEntryCount()));
                }
                else {
                    tsp.writeZeroLabelUsageRow(out, urlgen.label(curlabel), curlabel.getShortName(curproj));
                }
            }
        }
    }
    
}
