package com.bralatix.view;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;

/**
 * Title provider for the page name view family.
 */
public class PageNameViewTitles extends ChronologyTitles
{
   public final static String VIEWNAME_PROPERTY = "viewname";


   public PageNameViewTitles()
   {
   } // end constructor


   @Override
   public void init(Context context)
   {
      super.init(context);
      // The view name comes from configuration, falling back to the localized generic named-pages
      // title.
      this.context = context;
      this.name = SimpleProperties.loadString(context.getViewAssembly().getConfiguration(),
                                              VIEWNAME_PROPERTY,
                                              i18n.core("generic_named_pages_html_title"));
   } // end init
} // end class PageNameViewTitles
