/*
 * Builds the front page content. A cached cross-project headlines portlet feeds both the lead
 * story and the left column, while the right column builds a news portlet from all readable
 * projects. Both lists disallow duplicates and carry the same labelchangedmode value.
 * topLeadStory, which the base constructor sets from a SkinNews skin, decides whether a lead
 * headline is drawn.
 */
package com.bralatix.template.news;

import com.bralatix.portlet.LabelNamePortlet;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.portlet.Portlet;
import com.bralatix.template.news.portlet.NewsEntryList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

@Deprecated
public class NewsHomeEntry extends NewsPortletContainer {
  public NewsHomeEntry (ViewAssembly assembly){
    super(assembly);
  }

  /**
   * headlines() builds this lazily and then reuses it, so the lead headline and the left column
   * read from one portlet instance.
   */
  LabelNamePortlet headlines_ = null;

  LabelNamePortlet moreheadlines_ = null;

  public LabelNamePortlet headlines() throws IOException {
    if (headlines_ == null) {
      Hashtable<String,Object> allheadlines = new Hashtable<String,Object>();
      allheadlines.put("labels", getLabelNames(otherProjects(getCanReadProjects(), "headline")));
      allheadlines.put("imagealign",Boolean.valueOf(true));
      allheadlines.put("allowdups",Boolean.valueOf(false));
      allheadlines.put("labelchangedmode",Integer.valueOf(101));
      allheadlines.put("title","Headlines");
      allheadlines.put("subtitle","(from all projects)");

      headlines_ = (LabelNamePortlet)initializePortlet(new LabelNamePortlet(), new NewsEntryList(), allheadlines, "medium", "fp", "headlines");
    }
    return(headlines_);
  }

  /**
   * Display lead headline, if any.
   */
  @Override
  public boolean printLeadHeadline () throws IOException {
    // When topLeadStory is off, msg stays null and nothing is written. Otherwise the first entry
    // of the shared headlines portlet supplies the title link, title, lead text and two formatted
    // forms of its date.
    Entry msg = null;
    if (topLeadStory)
      msg = headlines().grabFirstEntry();
    if (msg != null) {
      tsp.writeLeadHeadline(out, msg.getTitleURL(urlgen), msg.getTitleItem().getContent(),
			    msg.getLeadItem().getContent(), df.format(msg.getDate()), tf.format(msg.getDate()));
    }
    return(true);
  }
  @Override
  public ArrayList<LabelNamePortlet> getLeftColumnPortlets() throws IOException {
    ArrayList<LabelNamePortlet> ret = new ArrayList<LabelNamePortlet>();
    // Headlines always lead the column, and moreheadlines_ is appended after them only when it has
    // been set.
    ret.add(headlines());

    if (moreheadlines_ != null)
      ret.add(moreheadlines_);
    return(ret);
  }

  @Override
  public ArrayList<Portlet> getRightColumnPortlets () throws IOException {
    ArrayList<Portlet> ret = new ArrayList<Portlet>();
    ProjectIterator projects = getCanReadProjects();

    Hashtable<String,Object> allnews = new Hashtable<String,Object>();
    allnews.put("labels", getLabelNames(otherProjects(projects, "news")));
    allnews.put("labelchangedmode",Integer.valueOf(101));
    allnews.put("allowdups",Boolean.valueOf(false));
    allnews.put("title","News");
    allnews.put("subtitle","(from all projects)");

    // This uses the compact size with the skin's fp/news min/max counts, while the headlines
    // portlet uses medium.
    Portlet news = initializePortlet(new LabelNamePortlet(),  new NewsEntryList(), allnews, "compact", "fp", "news");
    ret.add(news);
    return(ret);
  }

  private final ProjectIterator getCanReadProjects () {
    return context.getProjects().getReadIterator();
  }

}
