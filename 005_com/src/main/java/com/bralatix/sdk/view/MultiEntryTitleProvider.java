/*
 * Builds the page title for a view showing one or more entries and picks the section title for it.
 * init joins the configured "viewname" with the first entries' project-name-plus-entry labels.
 * getSectionTitle prefers a configured locator text over the inherited section title.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;

import java.io.IOException;

public class MultiEntryTitleProvider
   extends StandardTitles
{
   /** Maximum number of entry ids to include in the title
    */
   public static final int MAX_ENTRY_IDS = 3;
   public static final String SEPARATOR = ", ";
   public static final String ELLIPSES = "...";
   
   public static final String LOCATOR_TEXT_PROPERTY_NAME = "locatortext";

   @Override
   public void init(final Context context)
   {
      super.init(context);
      // Each label is the entry's project name followed directly by its entry value; at most
      // MAX_ENTRY_IDS labels are added.
      final TractionId[] entries = context.getUrl().getEntries();
      final StringBuffer titlebuffer = new StringBuffer();
      final String viewname = context.getViewAssembly().getConfiguration().
         getProperty("viewname");
      if (viewname != null)
      {
         titlebuffer.append(viewname);
      }
      if (entries != null && entries.length != 0)
      {
         if (titlebuffer.length() != 0)
         {
            titlebuffer.append(SEPARATOR);
         }
         // The loop stops after MAX_ENTRY_IDS labels or at the end of the array, whichever comes
         // first; id then holds how many were written.
         int id = 0;
         boolean maxed = id >= MAX_ENTRY_IDS;
         while (!maxed && id < entries.length)
         { 
            titlebuffer.append(entries[id].getProject().getName() +
               entries[id].getEntry());
            // The separator is skipped only after the array's last element, so a cut-off list ends
            // in ", ". With viewname "V" and five entries the title becomes "V, p1, p2, p3, ...".
            if (id != entries.length - 1)
            {
               titlebuffer.append(SEPARATOR);
            }
            maxed = ++id >= MAX_ENTRY_IDS;
         }
         // Ellipses are added only when entries were left out; exactly three entries give "V, p1,
         // p2, p3" with no ellipses.
         if (id != entries.length && titlebuffer.length() != 0)
         {
            titlebuffer.append(ELLIPSES);
         }
      }
      // An empty buffer means there was no view name and no entries, so init runs the inherited
      // setup again instead of overriding the title.
      if (titlebuffer.length() == 0)
      {
         super.init(context);
      }
      else
      {
         // A non-empty buffer replaces the title that the inherited init set.
         this.htmltitle_ = titlebuffer.toString();
      }
   }

   @Override
   public String getSectionTitle()
       throws IOException
   {
      // A non-null "locatortext" property overrides the inherited section title.
      final String locatortext = context.getViewAssembly().getConfiguration().
         getProperty(LOCATOR_TEXT_PROPERTY_NAME);
      if (locatortext != null)
      {
         return locatortext;
      }
      else
      {
         return super.getSectionTitle();
      }
   }
}
