/*
 * Renders a label-picking dialog whose options are read from URL parameters in the constructor or
 * set through the setters. generate passes any form trigger to process, which does nothing, and
 * then calls display. display writes the page through the insertLabel template: a project menu
 * with optional pseudo-project entries, a label-type list, a label list, the preselected labels,
 * and finally JavaScript arrays that hold every listed project's labels. getAllLabels caches a
 * per-group-position union of label names, and display and writeDataForLabelSelector share it. The
 * same project iterator is walked in several passes, so each pass resets it before reading.
 */
package com.bralatix.view.modern;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.StringEscapeUtil;
import com.bralatix.sdk.util.StringSplitUtil;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.view.modern.html.insertLabel;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SequencedSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

import tsi.rs.RsProcessor;

public class InsertLabel extends TractionView
{

  public static final String MODERN_INSERTLABEL_WINDOW_FEATURES = "modern_insertlabel_window_features";
  public static final String MODERN_INSERTLABEL_WINDOW_WIDTH  = "modern_insertlabel_window_width";
  public static final String MODERN_INSERTLABEL_WINDOW_HEIGHT = "modern_insertlabel_window_height";

  /** contains labels selected before dialog displayed */
  public static final String FORM_PRESELECTED = "preselected";
  /** fq vs short */
  public static final String FORM_FQLABELS    = "fqlabels";
  /**
   * Int options for the pseudo-project entries: 0 leaves the entry out, any positive value writes
   * it, and 2 also marks it selected.
   */
  public static final String FORM_ALLPROJS    = "allprojs";
  public static final String FORM_CURPROJ     = "curproj";
  public static final String FORM_CURPROJS    = "curprojs";
  public static final String FORM_TITLE       = "title";
  public static final String FORM_HTMLTITLE   = "htmltitle";
  public static final String FORM_PAGETITLE   = "pagetitle";
  public static final String FORM_DIALOGNAME  = "dialogname";
  public static final String FORM_SHOWCREATE  = "showcreate";
  public static final String FORM_PERM        = "perm";

  private final Journal          journal;
  private CTractionUrl           url;
  private final TractionUrlGenerator urlgen;
  /**
   * Label names written as options of the selected-labels list; the constructor appends the
   * preselected parameter's entries, and setSelected replaces the whole list.
   */
  private ArrayList<String>      selected    = new ArrayList<String>();
  private String                 title;
  private final String           dialogname;
  private boolean                fqlabels;
  /**
   * Same 0/1/2 meaning as the FORM_ALLPROJS group; their sum being positive also decides whether
   * the union of all projects' labels is used.
   */
  private int                    showAllprojs;
  private int                    showCurprojs;
  private int                    showCurproj;
  /**
   * Lazily built cache of label names keyed by group position (0 = first included group of a
   * project), created when getAllLabels first sees a project and reused on later calls.
   */
  private Map<Integer, Set<String>> alllabels = null;

  private String                 addUnrecognized = null;
  /**
   * Accumulates names separated by single spaces, so "a" then "b" gives "a b"; any non-null value
   * makes display write the unrecognized-label error.
   */
  public void addWasUnrecognized(String e)
  {
    if(addUnrecognized == null)
    {
      addUnrecognized = e;
    }
    else
    {
      addUnrecognized += " ";
      addUnrecognized += e;
    }
  }

  private String                 remUnrecognized = null;
  /**
   * Same accumulation as addWasUnrecognized for the removal side; it also triggers the error block
   * in display.
   */
  public void remWasUnrecognized(String e)
  {
    if(remUnrecognized == null)
    {
      remUnrecognized = e;
    }
    else
    {
      remUnrecognized += " ";
      remUnrecognized += e;
    }
  }

  public void setSelected(ArrayList<String> selected)
  {
    this.selected = selected;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public void setUrl(CTractionUrl url)
  {
    this.url = url;
  }

  public void setFqLabels(boolean fqlabels)
  {
    this.fqlabels = fqlabels;
  }

  /**
   * Defaults when a parameter is missing: the localized "Insert_Labels" title, an empty dialog
   * name, fully qualified labels on, and all pseudo-project entries hidden.
   */
  public InsertLabel(ViewAssembly assembly)
  {
    super(assembly);

    url = context.getUrl();
    urlgen = url.getUrlGenerator();
    title = SimpleProperties.loadString(url, FORM_TITLE, i18n.core("Insert_Labels"));
    dialogname = SimpleProperties.loadString(url, FORM_DIALOGNAME, "");
    fqlabels = SimpleProperties.loadBoolean(url, FORM_FQLABELS, true);
    showAllprojs = SimpleProperties.loadInt(url, FORM_ALLPROJS, 0);
    showCurprojs = SimpleProperties.loadInt(url, FORM_CURPROJS, 0);
    showCurproj = SimpleProperties.loadInt(url, FORM_CURPROJ, 0);

    journal = context.getJournal();
    // Splits the preselected parameter on commas, spaces and semicolons and appends the pieces to
    // selected.
    StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(url.getParameter(FORM_PRESELECTED), selected);
  }

  public void setAllProjs(int i)
  {
    showAllprojs = i;
  }

  public void setCurProjs(int i)
  {
    showCurprojs = i;
  }

  public void setCurProj(int i)
  {
    showCurproj = i;
  }

  public String getHelpLink()
  {
    return i18n.core("help_view_inslabel");
  }

  public String getDoneOnClick()
  {
    // The dialog name is placed inside a single-quoted JavaScript literal, so it goes through
    // toJsStringContent first.
    return "InsertLabel_Done('" + toJsStringContent(dialogname) + "')";
  }

  private static String toJsStringContent(String s)
  {
    StringBuilder sb = new StringBuilder();
    if (s != null)
    {
      for (int i = 0; i < s.length(); i++)
      {
        char c = s.charAt(i);
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == ' ')
        {
          sb.append(c);
        }
        else
        {
          sb.append(String.format("\\u%04x", (int) c));
        }
      }
    }
    return sb.toString();
  }

  public ProjectIterator getLabelProjects()
  {
    // Only the first char of the perm parameter counts: 'r' selects readable projects, while
    // anything else, including a missing or empty value, falls back to the author iterator.
    String perm = SimpleProperties.loadString(url, FORM_PERM);
    char p = (StringUtils.isNotEmpty(perm) ? perm.charAt(0) : 'w');
    ProjectIterator proj;
    switch (p)
    {
      case 'r':
        proj = context.getProjects().getReadIterator();
        break;
      case 'w':
      default:
        proj = context.getProjects().getAuthorIterator();
        break;
    }
    return proj;
  }

  /**
   * True only when the showcreate parameter is set and the security manager allows creating labels
   * with no particular project.
   */
  public boolean showCreateNewLabel()
  {
    if (SimpleProperties.loadBoolean(url, FORM_SHOWCREATE, false))
    {
      return context.getSecurityManager().checkCreateNewLabelsQ(null);
    }
    return false;
  }

  public void process(String trigger) throws IOException
  {
  }

  /**
   * Walks every project once and merges the short names of active labels into the set for each
   * included group's position. Position j counts only included groups, and it advances even when a
   * group has no active labels, so positions line up across projects. For groups [Topics, People]
   * position 0 collects Topics labels and position 1 collects People labels. The result is cached,
   * so later calls ignore the iterator.
   */
  public Map<Integer, Set<String>> getAllLabels(ProjectIterator projiter)
  {
    if (alllabels == null)
    {
      projiter.reset();
      while (projiter.hasNext())
      {
        Project cur = projiter.next();
        cur.getLabelGroups(context);
        if (alllabels == null)
        {
          alllabels = new HashMap<>();
        }
        int j = 0;
        for (LabelGroup group : cur.getLabelGroups(context))
        {
          if(include_group(group))
          {
            LabelNameIterator iter = group.getLabels().getActive();
            if (iter.hasNext())
            {
              Set<String> labelSet = getExistingOrNewLabelSet(j);
              while (iter.hasNext())
              {
                labelSet.add(iter.next().getShortName());
              }
            }
            j++;
          }
        }
      }
    }
    return alllabels;
  }

  /**
   * Sets are case-insensitive TreeSets, so names come out sorted, and "Foo" followed by "foo"
   * keeps only the first spelling.
   */
  private Set<String> getExistingOrNewLabelSet(int j)
  {
    Set<String> ret = alllabels.get(j);
    if (ret != null)
    {
      return ret;
    }
    ret = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    alllabels.put(j, ret);
    return ret;
  }

  public void display(PrintWriter out) throws IOException
  {
    // Both titles fall back to the dialog title when their parameters are absent.
    String htmltitle = SimpleProperties.loadString(url, FORM_HTMLTITLE, title);
    String pagetitle = SimpleProperties.loadString(url, FORM_PAGETITLE, title);
    insertLabel il = new insertLabel(TractionUrlGenerator.getReadWriteFormAction(urlgen), htmltitle, pagetitle);
    il.writeOpen(out);

    ViewGenUtil util = context.getViewGenUtil();
    util.writeDialogStylesheets(out);
    out.print(context.getUserAgent().getProperty ("modern_dialog_styles"));

    il.writeAfterStylesheets(out, context.getUserAgent().getJavaScriptURL(), url.toFormSecure());

    Project proj = jreq.getProject();
    // selproj is null when the request covers all projects; otherwise it is the request's project
    // name.
    String selproj = jreq.includesAllProjects() ? null : proj.getName();
    ProjectIterator projiter = getLabelProjects();
    // The create-label block starts hidden unless creation is allowed for the selected project or,
    // with no selection, for the first listed project; after peeking, the iterator is reset so the
    // project menu below still starts at the first project.
    if(showCreateNewLabel())
    {
      String initialdisplay;
      if(selproj != null)
      {
        initialdisplay = (context.getSecurityManager().checkCreateNewLabelsQ(proj))? "" : "style=\"display: none;\"";
      }
      else if(projiter.hasNext())
      {
        Project firstproj = projiter.next();
        initialdisplay = (context.getSecurityManager().checkCreateNewLabelsQ(firstproj))? "" : "style=\"display: none;\"";
        projiter.reset();
      }
      else
      {
        initialdisplay = "style=\"display: none;\"";
      }
      il.writeCreateNewLabel(out, initialdisplay);
    }

    il.writeAfterCreateNewLabel(out, getHelpLink());

    // writes project select menu with pseudo projects followed by actual projects.
    // proj is changed to first actual project if selproj is not found and there is a first actual project
    int start = 0;
    if (showAllprojs > 0)
    {
      HtmlUtil.printOption(out, i18n.core("All_Projects"), "*", (showAllprojs == 2));
      start++;
    }
    if (showCurprojs > 0)
    {
      HtmlUtil.printOption(out, i18n.core("Current_Projects"), "?", (showCurprojs == 2));
      start++;
    }
    if (showCurproj > 0)
    {
      HtmlUtil.printOption(out, i18n.core("Current_Project"), "", (showCurproj == 2));
      start++;
    }
    boolean projectSelected = false;
    while (projiter.hasNext())
    {
      Project project = projiter.next();
      String name = project.getName();
      HtmlUtil.printOption(out, project.getDisplayName(), name, name.equals(selproj));
      if(name.equals(selproj))
      {
        projectSelected = true;
      }
    }
    // When no listed project matched selproj, proj becomes the first listed project, if there is
    // one; the group and label lists below are then built from it.
    if(!projectSelected)
    {
      projiter.reset();
      if (projiter.hasNext())
      {
        proj = projiter.next();
      }
    }

    // With at most one included group the label-type selector is hidden, since there is nothing to
    // choose.
    int numGroups = 0;
    Set<? extends LabelGroup> groups = proj.getLabelGroups(context);
    for (LabelGroup group : groups)
    {
      if (include_group(group))
      {
        numGroups++;
      }
    }

    // this writes select list of label type followed by label select list for selproj (possibly filled in below by one for all projects)
    il.writeAfterProjects(out, (numGroups > 1)?"" : "display: none");

    LabelGroup firstGroup = null;
    for (LabelGroup group : groups)
    {
      if(include_group(group))
      {
        if (firstGroup == null)
        {
          firstGroup = group;
        }
        HtmlUtil.printOption(out, group.getName(), false);
      }
    }

    // writes select for labels of group associated with selproj
    il.writeAfterTypes(out, (numGroups > 1)?"10" : "11");
    
    // With no single project selected and at least one pseudo-project entry shown, the label list
    // shows the union for group position 0; otherwise it shows the active labels of proj's first
    // included group, named relative to proj.
    if (selproj == null && (showAllprojs + showCurprojs + showCurproj) > 0)
    {
      Set<String> labels = getAllLabels(projiter).getOrDefault(0, new TreeSet<String>());
      for (String label : labels)
      {
        HtmlUtil.printOption(out, label, false);
      }
      il.writeAfterValues(out);
    }
    else
    {
      if (firstGroup != null)
      {
        LabelNameIterator labeliter = firstGroup.getLabels().getActive();
        while (labeliter.hasNext())
        {
          LabelName label = labeliter.next();
          String shortName = label.getShortName(proj);
          HtmlUtil.printOption(out, shortName, false);
        }
      }
      il.writeAfterValues(out);
    }

    // Preselected labels become the initial contents of the selected-labels list.
    for (int i = 0, max = selected.size(); i < max; i++)
    {
      HtmlUtil.printOption(out, selected.get(i), false);
    }

    il.writeAfterSelected(out, getDoneOnClick());

    // creates all the javascript variables
    writeDataForLabelSelector(out, start, (fqlabels ? null : proj), projiter);
    
    if(addUnrecognized != null || remUnrecognized != null)
    {
      il.writeUnrecognizedError(out);
    }

    il.writeAfterJavaScriptData(out);
  }

  /**
   * Drops only the group named RsProcessor.TYPE_SEMANTIC; every group loop here uses this test,
   * which keeps group counts and positions consistent between the HTML and the JavaScript.
   */
  private static final boolean include_group(LabelGroup group)
  {
    if(RsProcessor.TYPE_SEMANTIC.equals(group.getName()))
    {
      return false;
    }
    return true;
  }

  public void generate() throws IOException
  {
    String trigger = context.getFormParser().findTrigger();

    if (trigger != null)
    {
      process(trigger);
    }

    display(context.getWriter());
  }

  public int getVolumeIndex()
  {
    return 0;
  }

  /**
   * Uses "o" as the JavaScript array name.
   */
  public void writeDataForLabelSelector(PrintWriter out, int start, Project proj, ProjectIterator projiter) throws IOException
  {
    writeDataForLabelSelector("o", out, start, proj, projiter);
  }

  public static final String FILLER_ENTRY = "********** loading ***********";

  /**
   * Writes the javascript arrays:
   *  name[projIndex][groupIndex][labelIndex] == labelName;
   *  name + "d"[projIndex][groupIndex][labelIndex] == labelDescr;
   * curProj == name of current project or '' if none.
   */
  public void writeDataForLabelSelector(String name, PrintWriter out, int start, Project proj, ProjectIterator projiter) throws IOException
  {
    // curProj is written between quotes without escaping, so it relies on the project name as
    // returned by getName.
    out.println("");
    if (proj == null)
    {
      out.println("var curProj = '';");
    }
    else
    {
      out.println("var curProj = '" + proj.getName() + "';");
    }
    out.println("var fillerEntry = '" + FILLER_ENTRY + "';");
    // The union goes to index 0, and empty filler arrays fill indexes 1 through start-1, so real
    // projects begin at start. With all-projects and current-project entries shown, start is 2:
    // union at 0, filler at 1, first project at 2.
    if ((showAllprojs + showCurprojs + showCurproj) > 0)
    {
      out.println("// union of labels used by allprojs/curprojs/curproj");
      Map<Integer, Set<String>> sets = getAllLabels(projiter);
      int groupindex = 0;
      // groupindex renumbers the cached sets consecutively as they are iterated.
      for(Set<String> labelSet : sets.values())
      {
        if(labelSet != null)
          writeValues(name, out, 0, groupindex++, labelSet);
      }

      out.println("// fillers");
      for (int i = 1; i < start; i++)
      {
        out.println(name + "[" + i + "] = new Array();");
        out.println(name + "d[" + i + "] = new Array();");
      }
    }
    out.println("// project labels");

    // Without an iterator only the two empty top-level arrays are declared.
    if(projiter != null)
    {
      projiter.reset();
      out.println("var addCatPerm = new Array();");
      TractionSecurityManager tsm = context.getSecurityManager();
      // Project i matches the option order of the project menu, which follows the same iterator
      // after the pseudo entries.
      for (int i = start; projiter.hasNext(); ++i)
      {
        Project cur = projiter.next();
        SequencedSet<? extends LabelGroup> groups = cur.getLabelGroups(context);
        int groupindex = 0;
        for (LabelGroup group : groups)
        {
          if(include_group(group))
          {
            // groupindex counts only included groups, matching the positions used by getAllLabels.
            writeValues(name, out, i, groupindex++, group.getLabels().getActive(), tsm.checkCreateNewLabelsQ(cur));
          }
        }
      }
    }
    else
    {
      out.println("var " + name + " = new Array();");
      out.println("var " + name + "d = new Array();");
    }
  }

  /**
   * Group 0 of a project creates that project's arrays, and only index 0 also declares the
   * top-level variables, so index 0 must be written before any other. addCatPerm[i] is rewritten
   * for each group with the same value.
   */
  private void writeValues(String name, PrintWriter out, int i, int j, LabelNameIterator labeliter, boolean addCatPerm) throws IOException
  {
    if (j == 0)
    {
      out.println("");
      if (i == 0)
      {
        out.println("var " + name + " = new Array();");
        out.println("var " + name + "d = new Array();");
      }
      out.println(name + "[" + i + "] = new Array();");
      out.println(name + "d[" + i + "] = new Array();");
    }
    out.println(name + "[" + i + "][" + j + "] = new Array();");
    out.println(name + "d[" + i + "][" + j + "] = new Array();");
    out.println("addCatPerm[" + i + "] = " + addCatPerm + ";");
    if (labeliter != null)
    {
      // printedSomething only adds a blank separator line after a non-empty group.
      boolean printedSomething = labeliter.hasNext();
      int k = 0;
      while (labeliter.hasNext())
      {
        LabelName ln = labeliter.next();
        out.println(name + "[" + i + "][" + j + "][" + k + "] = '" + toJsStringContent(ln.getShortName()) + "';");
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled; a null result becomes an empty string.
        out.println(name + "d[" + i + "][" + j + "][" + k + "] = '" + StringUtils.defaultString(StringEscapeUtil.escapeChars (StringEscapeUtil.escapeChars (ln.getDescription(context.getDefaultJournalRequest ()), '\\'), '\'')) + "';");
        k++;
      }

      if (printedSomething)
      {
        out.println("");
      }
    }
  }

  /**
   * Variant for plain name collections such as the union sets; every description entry is written
   * as an empty string.
   */
  private void writeValues(String name, PrintWriter out, int i, int j, Collection<String> labelinfo) throws IOException
  {
    if (j == 0)
    {
      out.println("");
      if (i == 0)
      {
        out.println("var " + name + " = new Array();");
        out.println("var " + name + "d = new Array();");
      }
      out.println(name + "[" + i + "] = new Array();");
      out.println(name + "d[" + i + "] = new Array();");
    }
    out.println(name + "[" + i + "][" + j + "] = new Array();");
    out.println(name + "d[" + i + "][" + j + "] = new Array();");
    Iterator<String> iter = labelinfo.iterator();
    boolean printedSomething = iter.hasNext();
    int k = 0;
    while (iter.hasNext())
    {
      out.println(name + "[" + i + "][" + j + "][" + k + "] = '" + toJsStringContent(iter.next()) + "';");
      out.println(name + "d[" + i + "][" + j + "][" + k + "] = '';");
      k++;
    }

    if (printedSomething)
    {
      out.println("");
    }
  }

}
