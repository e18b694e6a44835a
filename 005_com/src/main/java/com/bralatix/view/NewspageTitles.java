/*
 * Builds titles and a description for a newspage view from the project of the main journal
 * request, which init caches. When that project is null, each getter falls back to a localized
 * "Newspage" text, or to null for the description. The HTML and page titles are the same string:
 * the configured newspage title, with " > " and a single target section title appended when one is
 * returned. The section label is the plain newspage name.
 */
package com.bralatix.view;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.TitleProvider;

import java.io.IOException;

public class NewspageTitles extends TitleProvider
{
   public final static String HTML_TITLE    = "htmltitle";
   public final static String SECTION_TITLE = "sectiontitle";
   public final static String PAGE_TITLE    = "pagetitle";

   private Project project;

   @Override
   public void init(Context context)
   {
      super.init(context);

      // Cached once here, and the title getters read this field rather than the view, so init must
      // run before them.
      this.project = context.getTractionView().getMainJournalRequest().getProject();
   } // end init


   private String getDefaultNewspageName()
   {
      return i18n.core("Newspage");
   } // end getDefaultNewspageName


   private String getNewspageName()
   {
      return null == project
             ? getDefaultNewspageName()
             : project.getSettings().getNewspageName();
   } // end getNewspageName


   private String getNewspageTitle()
   {
      String ret = null == project
                   ? getDefaultNewspageName()
                   : project.getSettings().getNewspageTitle();

      String singleSectionTitle = HomeTitles.getSingleTargetSectionTitle(context);
      // A null result leaves the title unchanged; otherwise a title "News" with section "Sports"
      // becomes "News > Sports".
      if (singleSectionTitle != null)
         ret += " > " + singleSectionTitle;

      return ret;
   } // end getNewspageTitle


   /** Get the HTML title */
   @Override
   public String getHtmlTitle()
   throws IOException
   {
      return getNewspageTitle();
   } // end getHtmlTitle


   /** Get the section label */
   @Override
   public String getSectionTitle()
   throws IOException
   {
      return getNewspageName(); // just the name in the section label
   } // end getSectionTitle


   @Override
   public String getPageTitle()
   throws IOException
   {
      // Same text as the HTML title, section suffix included.
      return getHtmlTitle();
   } // end getPageTitle


   @Override
   public String getPageDescription(String format)
   throws IOException
   {
      String ret;

      // A single target section's description wins over the project description, even when that
      // section description is null.
      Section s = HomeTitles.getSingleTargetSection(context);
      if (s != null)
         ret = s.getDescription();
      else
         ret = null != project
               ? project.getDescription(context)
               : null;

      return ret;
   } // end getPageDescription
} // end class NewspageTitles
