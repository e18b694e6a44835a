/*
 * Titles a view for one page name chosen by the nameid URL parameter. The HTML title is the owning
 * project's name, or a global-scope text, followed by the name's local id, optionally wrapped by
 * the configured title pattern. The page title is always null.
 */
package com.bralatix.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TitleProvider;

import java.io.IOException;
import java.text.MessageFormat;

public class PageNameIdTitles extends TitleProvider
{
   public final static String TITLE_PATTERN = "titlepattern";


   /** The page name id */
   public String getPageNameId()
   {
      return context.getUrl().getParameter("nameid");
   } // end getPageNameId


   private String titlePattern_ = null;


   @Override
   public void init(Context context)
   {
      super.init(context);

      // Read once here; a null pattern makes getHtmlTitle return the unwrapped text.
      titlePattern_ = context.getViewAssembly().getConfiguration().getProperty(TITLE_PATTERN);
   } // end init


   @Override
   public String getHtmlTitle()
   throws IOException
   {
      // A missing or unparsable nameid is handled with -1 supplied as the fallback id.
      long pageid = NativeTypeConversion.string2long(getPageNameId(), -1L);

      CJournalRequest jrequest = context.getDefaultJournalRequest();
      PageName pagename = context.getJournal().getPageName(pageid, jrequest);

      String ret;
      // A lookup that finds nothing logs the id and yields the localized error text, without
      // applying the pattern.
      if (pagename == null)
      {
         Debug.log.println("Attempted to resolve name ID " + pageid + " for HTML title.");
         ret = i18n.core("Error");
      }
      else
      {
         Project nameProj = pagename.getProject();
         ret = (nameProj == null ? i18n.core("pagename_global_scope") : nameProj.getName())
               + " "
               + pagename.getLocalId();

         if (titlePattern_ != null)
            ret = MessageFormat.format(titlePattern_, ret);
      }
      return ret;
   } // end getHtmlTitle


   @Override
   public String getPageTitle()
   throws IOException
   {
      return null;
   }
} // end class PageNameIdTitles
