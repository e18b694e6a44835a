package com.bralatix.template.news;

import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.view.ChronologyTitles;

/**
 * <code>ChronologyTitles</code> that is customized for this template
 */
@Deprecated
public class NewsChronologyTitles extends ChronologyTitles {

   /**
    * @param assembly The {@link ViewAssembly} to use
    */
   public NewsChronologyTitles(final ViewAssembly assembly) {
      super(assembly);
      // When the main journal request has a search active, the inherited title is replaced after
      // super has set it.
      if (getMainJournalRequest().getSearchActive()){
         name = "Search Results";
      }
   }
}
