/*
 * Builds titles from the URL's unexpanded label names, joined with ", ", cut short after a length
 * limit and followed by a space and the topic suffix when that suffix is not empty. init caches
 * the labels and, for a view over at most one project, that project; getHtmlTitle puts the project
 * name and " > " in front. The format-taking page title adds label icons as img markup when the
 * format is "html". The description is the sole label's description.
 */
package com.bralatix.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TitleProvider;

public class TopicTitles extends TitleProvider
{
   public static final int MAX_HTML_TITLE = 70;
   public static final int MAX_PAGE_TITLE = 38;

   private Project curproj_ = null;


   private LabelName[] labels_ = null;


   public TopicTitles() {} // end constructor


   @Override
   public void init(Context context)
   {
      super.init(context);

      CJournalRequest jreq = context.getTractionView().getMainJournalRequest();

      // Show the project in the HTML title only for a single-project view.
      curproj_ = (jreq.getProjects().length > 1
                  ? null                  // multiple projects
                  : jreq.getProject());

      labels_ = context.getUrl().getUnexpandedLabelNames();
   } // end init


   /** The section label  */
   @Override
   public String getSectionTitle()
   {
      return get_title(MAX_HTML_TITLE, ", ", false);
   } // end getSectionTitle


   /** Get the HTML title */
   @Override
   public String getHtmlTitle()
   {
      String ret = get_title(MAX_HTML_TITLE, ", ", false);
      if (curproj_ != null)
         ret = curproj_.getName() + " > " + ret;
      return ret;
   } // end getHtmlTitle


   /** Get the page heading */
   @Override
   public String getPageTitle()
   {
      return get_title(MAX_PAGE_TITLE, ", ", false);
   } // end getPageTitle


   public String getTopicSuffix()
   {
      return "";
   }


   private String get_title(int maxchars, String sep, boolean showIcon)
   {
      int titleLength = 0;
      StringBuilder title = new StringBuilder();
      // The limit is checked only after the second and later labels, and only once the crossing
      // label is already appended, so the result can run past maxchars. With maxchars 38 and names
      // of 20, 15 and 10 characters, the running lengths are 20, 37 and 49, giving all three names
      // followed by ", ... ".
      if (labels_.length > 0)
      {
         titleLength += add_label("", labels_[0], showIcon, title);
         for (int i = 1; i < labels_.length; i++)
         {
            titleLength += add_label(sep, labels_[i], showIcon, title);
            if (titleLength > maxchars)
            {
               title.append(sep);
               title.append("... ");
               break;
            }
         }
      }

      String suf = getTopicSuffix();
      // Subclasses supply a non-empty suffix; this class returns "".
      if (!"".equals(suf))
      {
         title.append(' ');
         title.append(suf);
      }

      return title.toString();
   }


   @Override
   public String getPageTitle(String format)
   {
      return get_title(MAX_HTML_TITLE, ", ", "html".equals(format));
   } // end getPageTitle


   /**
    * @return The number of characters appended.
    */
   private int add_label(String sep, LabelName label, boolean showIcon, StringBuilder sb)
   {
      String name = label.getDisplayName(context.getDefaultJournalRequest());
      if (name == null)
      {
         Debug.logWarning("TopicTitles: No label display name for label name " + label);
         return 0;
      }

      sb.append(sep);
      sb.append(name);
      if (showIcon)
      {
         Icon icon = label.getIcon(context.getDefaultJournalRequest());
         if (icon != null)
         {
            sb.append("<img src=\"");
            sb.append(icon.getImageURL(context.getUrl().getUrlGenerator()));
            sb.append('"');
            sb.append(icon.getWidthHTML());
            sb.append(icon.getHeightHTML());
            sb.append(">");
         }
      }
      // Counts only the separator and name, so icon markup does not count toward maxchars; a label
      // without a display name adds nothing, not even its separator.
      return sep.length() + name.length();
   } // end add_label


   @Override
   public String getPageDescription(String format)
   {
      return labels_ != null && labels_.length == 1
             ? labels_[0].getDescription(context.getDefaultJournalRequest())
             : null;
   } // end getPageDescription
} // end class TopicTitles
