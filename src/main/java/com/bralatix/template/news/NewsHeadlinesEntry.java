/*
 * Builds the cross-project Headlines section. Each column method turns a topic such as headline,
 * bulletin, news or notice into one label name per readable project, parses those names through
 * getLabelNames, and passes the resulting configuration table to initializePortlet.
 * NewsPortletContainer's printBeforeEntries calls the two column methods only on its non-SDL path,
 * and prints the portlets in list order, left column first.
 */
package com.bralatix.template.news;

import com.bralatix.portlet.BulletinBoardPortlet;
import com.bralatix.portlet.LabelNamePortlet;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.portlet.Portlet;
import com.bralatix.template.news.portlet.NewsEntryList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

@Deprecated
public class NewsHeadlinesEntry extends NewsPortletContainer {
  public NewsHeadlinesEntry (ViewAssembly assembly) {
    super(assembly);
  }
  @Override
  public String getSectionName(Project curproj) {
    return("Headlines");
  }
  @Override
  public String getSectionDecsription(Project curproj) {
    return("Recent Headlines and News from all projects");
  }

  @Override
  public ArrayList<Portlet> getLeftColumnPortlets() throws IOException {
    ArrayList<Portlet> ret = new ArrayList<Portlet>();

    Hashtable<String,Object> bulletin = new Hashtable<String,Object>();
    bulletin.put("labels", getLabelNames(allProjects(getCanReadProjects(), "bulletin")));
    Hashtable<String,Object> allheadlines = new Hashtable<String,Object>();
    allheadlines.put("labels", getLabelNames(allProjects(getCanReadProjects(), "headline")));
    allheadlines.put("title","Current Headlines");
    allheadlines.put("subtitle","(from all projects)");
    allheadlines.put("imagealign",Boolean.valueOf(true));

    Portlet h  = initializePortlet(new LabelNamePortlet(),  new NewsEntryList(), allheadlines, "compact", "fp", "headlines");
    Portlet bb = initializePortlet(new BulletinBoardPortlet(),new NewsEntryList(), bulletin, "compact", "fp", "bulletins");
    ret.add(h);
    ret.add(bb);

    return ret;
  }
  @Override
  public ArrayList<Portlet> getRightColumnPortlets() throws IOException {
    ArrayList<Portlet> ret = new ArrayList<Portlet>();

    Hashtable<String,Object> allnews = new Hashtable<String,Object>();
    allnews.put("labels", getLabelNames(allProjects(getCanReadProjects(), "news")));
    allnews.put("title", "Current News");
    allnews.put("subtitle", "(from all projects)");

    Portlet n = initializePortlet(new LabelNamePortlet(),  new NewsEntryList(), allnews, "compact", "fp", "news");
    ret.add(n);

    Hashtable<String,Object> allnotice = new Hashtable<String,Object>();
    allnotice.put("labels", getLabelNames(allProjects(getCanReadProjects(), "notice")));
    allnotice.put("title", "Notices");
    allnotice.put("subtitle", "(from all projects)");

    Portlet notices = initializePortlet(new LabelNamePortlet(),  new NewsEntryList(), allnotice, "compact", "np", "notices");
    ret.add(notices);

    return ret;
  }
  /**
   * This is called again for each topic above, so each topic's label list gets its own iterator
   * from context.getProjects().
   */
  private final ProjectIterator getCanReadProjects () {
    return context.getProjects().getReadIterator();
  }
}
