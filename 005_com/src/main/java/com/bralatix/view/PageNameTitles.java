/*
 * Titles a view for a page name given in the name URL parameter, optionally placed into the
 * configured title pattern; the page title is null.
 */
package com.bralatix.view;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.TitleProvider;

import java.io.IOException;
import java.text.MessageFormat;

public class PageNameTitles extends TitleProvider
{
   public static final String TITLE_PATTERN = "titlepattern";


   public PageNameTitles() {}


   /** The page name */
   public String getPageName()
   {
      return context.getUrl().getParameter("name");
   } // end getPageName


   private String titlePattern_ = null;


   @Override
   public void init(Context context)
   {
      super.init(context);

      titlePattern_ = context.getViewAssembly().getConfiguration().getProperty(TITLE_PATTERN);
   } // end init


   @Override
   public String getHtmlTitle()
   throws IOException
   {
      String pageNameString = getPageName();
      // Without the parameter, the localized error text is returned and the pattern is not
      // applied.
      if (pageNameString == null)
         return i18n.core("Error");

      if (titlePattern_ != null)
         return MessageFormat.format(titlePattern_, pageNameString);

      return pageNameString;
   } // end getHtmlTitle


   @Override
   public String getPageTitle()
   throws IOException
   {
      return null;
   } // end getPageTitle
} // end class PageNameTitles
