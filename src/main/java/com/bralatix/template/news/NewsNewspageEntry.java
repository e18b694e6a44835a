package com.bralatix.template.news;

import com.bralatix.portlet.ActionTrackingPortlet;
import com.bralatix.portlet.BulletinBoardPortlet;
import com.bralatix.portlet.LabelNamePortlet;
import com.bralatix.portlet.StandardLabelUsagePortlet;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.portlet.Portlet;
import com.bralatix.sdk.view.portlet.PortletPrinter;
import com.bralatix.template.news.portlet.NewsEntryList;
import com.bralatix.template.news.portlet.NewsLabelUsage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SequencedSet;

import tsi.admin.NewspageInfo;

@Deprecated
public class NewsNewspageEntry extends NewsPortletContainer {
  public NewsNewspageEntry (ViewAssembly assembly){
    super(assembly);
  }

  public Portlet createLabelPortlet (LabelName label, String rendersize) throws IOException {
    Portlet p = new LabelNamePortlet();
    PortletPrinter pp = new NewsEntryList();
    Hashtable<String,Object> hash = new Hashtable<String,Object>();

    String page = "np", type = "todos";
    LabelName[] l = new LabelName[1];
    l[0] = label;
    String name = label.getName(curproj);
    boolean isNews = "news".equals(name);
    boolean isHeadline = "headline".equals(name);
    hash.put("labels", l);
    hash.put("imagealign", Boolean.valueOf(true));
    hash.put("allowdups", Boolean.valueOf(!isNews && !isHeadline));
    if (isNews || isHeadline) {
      hash.put("labelchangedmode", Integer.valueOf(101));
      type = "news";
    }
    if (isHeadline) {
      hash.put("title", "Headlines");
      type = "headlines";
    }
    return initializePortlet(p, pp, hash, rendersize, page, type);
  }

  @Override
  public ArrayList<Portlet> getLeftColumnPortlets() throws IOException {
    ArrayList<Portlet> ret = new ArrayList<Portlet>();

    // The first configured label gets the large rendering and the rest get compact. With no
    // configured labels, only the bulletin board below is added.
    Iterator<LabelName> labels = NewspageInfo.getInstance(curproj).getNewspageLabels().iterator();
    if (labels.hasNext()) {
      ret.add(createLabelPortlet(labels.next(), "large"));
      while (labels.hasNext()) {
        ret.add(createLabelPortlet(labels.next(), "compact"));
      }
    }

    Hashtable<String,Object> bulletin= new Hashtable<String,Object>();
    bulletin.put("labels", getLabelNames(BULLETIN));
    Portlet bb = initializePortlet(new BulletinBoardPortlet(),new NewsEntryList(), bulletin, "compact", "np", "bulletins");
    ret.add(bb);

    return(ret);
  }

  @Override
  public ArrayList<Portlet> getRightColumnPortlets() throws IOException {
    ArrayList<Portlet> ret = new ArrayList<Portlet>();

    // Re-reads the project from the request into a local that shadows the curproj field for the
    // rest of this method.
    Project curproj = jreq.getProject();

    SequencedSet<? extends LabelGroup> groups = curproj.getLabelGroups(context);

    // skinModern can be null; label activity is then shown but inactive labels are not
    if (skinModern == null || skinModern.showLabelActivity() != 0) {
      for (LabelGroup group : groups) {
        Hashtable<String,Object> curgroup = new Hashtable<String,Object>();
        curgroup.put("labelgroup", group);
        // showinactive is true only when showLabelActivity returns 2. Any other nonzero value
        // shows active labels only.
        curgroup.put("showinactive", skinModern != null && skinModern.showLabelActivity() == 2);

        // Passing a null page and type makes initializePortlet skip the skin's min/max counts for
        // these usage portlets.
        Portlet cur = initializePortlet(new StandardLabelUsagePortlet(), new NewsLabelUsage(), curgroup, "small", null, null);
        ret.add(cur);
      }
    }

    Hashtable<String,Object> notice = new Hashtable<String,Object>();
    notice.put("labels", getLabelNames(NOTICE));
    notice.put("title", "Notices");
    notice.put("labelchangedmode", Integer.valueOf(101));
    Portlet notices = initializePortlet(new LabelNamePortlet(),  new NewsEntryList(), notice, "medium", "np", "notices");
    ret.add(notices);

    Hashtable<String,Object> todo = new Hashtable<String,Object>();
    todo.put("labels", getLabelNames(TODO));
    todo.put("title", "Recent Todo");
    todo.put("labelchangedmode", Integer.valueOf(101));
    Portlet td = initializePortlet(new ActionTrackingPortlet(),new NewsEntryList(), todo, "compact", "np", "todos");
    ret.add(td);

    Hashtable<String,Object> done = new Hashtable<String,Object>();
    done.put("labels", getLabelNames(DONE));
    done.put("title", "Recent Done");
    done.put("labelchangedmode", Integer.valueOf(101));
    Portlet fin = initializePortlet(new ActionTrackingPortlet(),new NewsEntryList(), done, "compact", "np", "dones");
    ret.add(fin);

    return(ret);
  }

}
