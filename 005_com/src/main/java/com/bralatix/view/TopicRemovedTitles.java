/*
 * Ends topic titles with the view_title_suffix setting when configured, otherwise with the
 * localized topic-removed suffix text.
 */
package com.bralatix.view;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;

public class TopicRemovedTitles extends TopicTitles
{
   @Override
   public String getTopicSuffix()
   {
      return SimpleProperties.loadString(context.getViewAssembly().getConfiguration(),
                                         "view_title_suffix",
                                         i18n.core("topic_removed_suffix"));
   } // end getTopicSuffix
} // end class TopicRemovedTitles
