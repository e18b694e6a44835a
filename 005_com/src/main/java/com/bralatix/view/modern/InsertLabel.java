/*
 * Renders the label picker dialog as an HTML form plus a block of generated JavaScript data. init
 * reads the URL parameters that control the dialog. generate runs process and then display, which
 * writes the page in the order the insertLabel template expects. That page holds the optional
 * pseudo-project options, the offered projects, the label groups, the first group's labels and the
 * preselected labels. display then calls writeDataForLabelSelector to emit per-project, per-group
 * label arrays that client script uses when the user changes project or group. getAllLabels caches
 * a union of labels by group position, and several methods use it.
 */
package com.bralatix.view.modern;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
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
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.view.modern.html.insertLabel;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

import tsi.rs.RsProcessor;

public class InsertLabel extends TractionView
{
    
    //  I n s t a n c e   D a t a

    /**
     * Keys to form fields.
     * These are special, global form fields, for controlling the behavior of this form.
     *
     */
    public static final String MODERN_INSERTLABEL_WINDOW_FEATURES = "modern_insertlabel_window_features";
    public static final String MODERN_INSERTLABEL_WINDOW_WIDTH = "modern_insertlabel_window_width";
    public static final String MODERN_INSERTLABEL_WINDOW_HEIGHT = "modern_insertlabel_window_height";
    public static final String FORM_PRESELECTED = "preselected";
    public static final String FORM_FQLABELS = "fqlabels";
    public static final String FORM_ALLPROJS = "allprojs";
    public static final String FORM_CURPROJ = "curproj";
    public static final String FORM_CURPROJS = "curprojs";
    public static final String FORM_TITLE = "title";
    public static final String FORM_HTMLTITLE = "htmltitle";
    public static final String FORM_PAGETITLE = "pagetitle";
    public static final String FORM_DIALOGNAME = "dialogname";
    public static final String FORM_SHOWCREATE = "showcreate";
    /**
     * Only the first character of this parameter is read. "r" (for example "read") offers readable
     * projects, and any other value, or none, offers projects the user can post to.
     */
    public static final String FORM_PERM = "perm";
    
    /** Context data the view is using. */
    private Journal journal;
    private CTractionUrl url;
    private TractionUrlGenerator urlgen;
    
    /** Data the view is keeping track of. */
    private ArrayList<String> selected = new ArrayList<String>();       // labels selected to start with
    private String title; // dialog title
    private String dialogname = null; // used in the done button onclick js
    private boolean fqlabels = true; // if true, don't pass the project in with returned labels
    private int showAllprojs = 0; // 0 = no, 1 = format as AllProjs, 2 = format as AllProjs + selected
    private int showCurprojs = 0; // 0 = no, 1 = format as CurProjs, 2 = format as CurProjs + selected
    private int showCurproj = 0;  // 0 = no, 1 = format as CurProj, 2 = format as CurProj + selected
    /**
     * Filled lazily by getAllLabels and then reused, so later calls ignore the iterator they are
     * given. Keys are positions among included groups, counted from 0, not group ids.
     */
    private Map<Integer,Set<String>>/*label group: label*/ alllabels = null;
    private String addUnrecognized = null;
    /**
     * Builds a space-separated list: adding "a" and then "b" gives "a b". display writes the
     * unrecognized-label error block when this list or the removal list is non-null.
     */
    public void addWasUnrecognized(String label)
    {
        if(addUnrecognized==null) addUnrecognized = label;
        else addUnrecognized += " " + label;
    }
    private String remUnrecognized = null;
    /**
     * Emitted as the JavaScript variable fillerEntry for the client script.
     */
    public static final String FILLER_ENTRY = "********** loading ***********";
    public void remWasUnrecognized(String label)
    {
        if(remUnrecognized==null) remUnrecognized = label;
        else remUnrecognized += " " + label;
    }

    //  I n i t i a l i z a t i o n

    @Override
	protected void init(Context context)
    {
        super.init(context);
        url = context.getUrl();
        urlgen = url.getUrlGenerator();
        // Each parameter falls back to a default when absent. The title becomes the localized
        // "Insert_Labels" text, fqlabels becomes true and the three pseudo-project flags become 0.
        title = SimpleProperties.loadString(url, FORM_TITLE, i18n.core("Insert_Labels"));
        dialogname = SimpleProperties.loadString(url, FORM_DIALOGNAME, "");
        fqlabels = SimpleProperties.loadBoolean(url, FORM_FQLABELS, true);
        showAllprojs = SimpleProperties.loadInt(url, FORM_ALLPROJS, 0);
        showCurprojs = SimpleProperties.loadInt(url, FORM_CURPROJS, 0);
        showCurproj = SimpleProperties.loadInt(url, FORM_CURPROJ, 0);
        this.journal = context.getJournal();
        // The preselected parameter is split by StringSplitUtil into the selected list, which
        // display prints as the initially selected options.
        StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(url.getParameter(FORM_PRESELECTED), selected);
    }

    //  M u t a t o r s

    /** Set list of selected entries */
    public void setSelected(ArrayList<String> selected)
        { this.selected = selected; }
    public void setTitle(String title) { this.title = title; }
    public void setUrl(CTractionUrl url) { this.url = url; }
    public void setFqLabels(boolean fqlabels) { this.fqlabels = fqlabels; }
    public void setAllProjs(int showAllprojs) { this.showAllprojs = showAllprojs; }
    public void setCurProjs(int showCurprojs) { this.showCurprojs = showCurprojs; }
    public void setCurProj(int showCurproj) { this.showCurproj = showCurproj; }
    
    /** Return help link for this dialog. */
    public String getHelpLink()
    {
        return i18n.core("help_view_inslabel");
    }

    /** Return onclick JavaScript to associate with the done button. */
    public String getDoneOnClick()
    {
        // The dialog name is escaped so it stays inside the single-quoted literal and the HTML
        // attribute; with no name the result is InsertLabel_Done('').
        return "InsertLabel_Done('" + escapeJsString(dialogname) + "')";
    }

    /** Escape text for a single-quoted JavaScript string inside an HTML attribute. */
    private static String escapeJsString(String s)
    {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.' || c == ' ')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    /** Return the projects offered, by read or post permission. */
    public ProjectIterator getLabelProjects(Journal journal)
    {
        String perm = SimpleProperties.loadString(url, FORM_PERM, null);
        // A null or empty parameter falls back to 'w', which lands in the default branch below.
        char p = ((perm != null) && (perm.length() > 0)) ? perm.charAt(0) : 'w';
        switch (p)
        {
            case 'r':
                return journal.getProjects(context).getCanRead();
            default:
                return journal.getProjects(context).getCanPost();
        }
    }

    public boolean showCreateNewLabel()
    {
        // Both conditions are needed: the showcreate parameter must be true, and the user must
        // pass the create-label check with no particular project. display then decides per project
        // whether the section starts visible.
        if(SimpleProperties.loadBoolean(url,FORM_SHOWCREATE,  false))
        {
            TractionSecurityManager sm = context.getSecurityManager();
            return(sm.checkCreateNewLabelsQ((Project)null));
        }
        return(false);
    }

    /** Process an action. */
    public void process(String trigger) throws IOException
    {
    }

    /**
     * Builds, once, one case-insensitive sorted set per included-group position, merged across all
     * projects by position and not by group name. For example, project A has groups Type, semantic
     * and Status, and project B has Type and Status. Key 0 then holds A's Type labels plus B's
     * Type labels, and key 1 holds the Status labels of both projects.
     */
    public Map<Integer,Set<String>>/*label group: label*/ getAllLabels(ProjectIterator projiter)
    {
        if(this.alllabels==null)
        {
            // The iterator is reset first because display may already have walked it.
            projiter.reset();
            while(projiter.hasNext())
            {
                Project cur = projiter.nextProject();
                LabelGroup[] groups = cur.getLabelGroups(context);
                // The map is created only inside the loop, so with no projects nothing is built
                // and null is returned; a later call walks the iterator again.
                if(alllabels==null) alllabels = new HashMap<Integer, Set<String>>();
                // Counts only included groups, so a skipped semantic group leaves no gap in the
                // keys.
                int groupindex=0;
                for(int j=0;j<groups.length;j++)
                {
                    if(include_group(groups[j]))
                    {
                        LabelNameIterator labeliter = groups[j].getLabels().getActive();
                        Set<String> labelSet = getExistingOrNewLabelSet(groupindex++);
                        while(labeliter.hasNext())
                        {
                            final LabelName labelName = labeliter.nextLabelName();
                            labelSet.add(labelName.getShortName());
                        }
                    }
                }
            }
        }
        return(alllabels);
    }

	private Set<String> getExistingOrNewLabelSet(int j)
    {
		Set<String> ret = alllabels.get(j);
		if(ret != null) return ret;
		// The case-insensitive order means "foo" added after "Foo" is dropped and the first
		// spelling is kept, and iteration is alphabetical ignoring case.
		ret = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		alllabels.put(j, ret);
		return ret;
    }

    public void display(PrintWriter out) throws IOException
    {
        // The HTML title and the page title each default to the dialog title when their own
        // parameter is absent.
        String htmltitle = SimpleProperties.loadString(url, FORM_HTMLTITLE, this.title);
        String pagetitle = SimpleProperties.loadString(url, FORM_PAGETITLE, this.title);
        insertLabel il = new insertLabel(TractionUrlGenerator.getReadWriteFormAction(urlgen), htmltitle, pagetitle);
        il.writeOpen(out);
        
        ViewGenUtil util = context.getViewGenUtil();
        util.writeDialogStylesheets(out);
        out.print(context.getUserAgent().getProperty(ModernDialogs.UA_PROP_NAME_STYLES));
        
        il.writeAfterStylesheets(out, context.getUserAgent().getJavaScriptURL(), url.toFormSecure());
        
        // Counts the pseudo-project options printed before the real projects. It becomes the index
        // of the first project in the JavaScript arrays, so the array indices line up with the
        // option positions in the project list.
        int start=0;

        Project proj = jreq.getProject();
        // selproj is null when the request spans all projects. Otherwise it is the current
        // project's name, used to preselect that project's option.
        String selproj = (jreq.includesAllProjects()) ? null : proj.getName();
        ProjectIterator projiter = getLabelProjects(journal);
        if(showCreateNewLabel())
        {
            String initialdisplay;
            // The create section starts visible only if the user may create labels in the current
            // project, or, when all projects are shown, in the first offered project.
            if(selproj!=null)
            {
                TractionSecurityManager sm = context.getSecurityManager();
                boolean create = sm.checkCreateNewLabelsQ(proj);
                initialdisplay = (create) ? "" : "style=\"display: none;\"";
            }
            else
            {
                if(projiter.hasNext())
                {
                    Project firstproj = projiter.nextProject();
                    TractionSecurityManager sm = context.getSecurityManager();
                    boolean create = sm.checkCreateNewLabelsQ(firstproj);
                    initialdisplay = (create) ? "" : "style=\"display: none;\"";
                    // The reset after peeking at the first project makes the project list below
                    // start from the first project again.
                    projiter.reset();
                }
                else
                {
                    // With no offered projects the create section starts hidden.
                    initialdisplay = "style=\"display: none;\"";
                }
            }
            il.writeCreateNewLabel(out,initialdisplay);
        }
        il.writeAfterCreateNewLabel(out,getHelpLink());
        
        if(showAllprojs>0)
        {
            // Pseudo options use the values "*", "?" and "" for all projects, current projects and
            // current project. A flag value of 2 marks the option selected and 1 shows it
            // unselected.
            HtmlUtil.printOption(out, i18n.core("All_Projects"), "*", showAllprojs==2);
            start++;
        }
        if(showCurprojs>0)
        {
            HtmlUtil.printOption(out, i18n.core("Current_Projects"), "?", showCurprojs==2);
            start++;
        }
        if(showCurproj>0)
        {
            HtmlUtil.printOption(out, i18n.core("Current_Project"), "", showCurproj==2);
            start++;
        }
        
        boolean projectSelected = false;
        while(projiter.hasNext())
        {
            final Project project = projiter.nextProject();
			String name = project.getName();
            HtmlUtil.printOption(out,project.getDisplayName(), name, name.equals(selproj));
            if(name.equals(selproj)) projectSelected = true;
        }
        // If the request's project is not among the offered projects, or all projects are shown,
        // proj falls back to the first offered project, and the group and label lists come from
        // it. With no offered projects proj stays the request's project.
        if(!projectSelected)
        {
            projiter.reset();
            if(projiter.hasNext())
                proj = projiter.nextProject();
        }

        int numGroups=0;
        LabelGroup[] groups = proj.getLabelGroups(context);
        for(LabelGroup group : groups)
        {
            if(include_group(group))
                numGroups++;
        }
        // The group selector is shown only when proj has more than one included group.
        il.writeAfterProjects(out, (numGroups>1) ? "" : "display: none");

        // Holds an index into the full groups array, excluded positions included, so it can be
        // used directly on groups below.
        int firstGroup=-1;
        for(int i=0;i<groups.length;i++)
        {
            if(include_group(groups[i]))
            {
                if(firstGroup==-1) firstGroup=i;
                HtmlUtil.printOption(out, groups[i].getName(), false);
            }
        }
        
        il.writeAfterTypes(out, (numGroups>1) ? "10" : "11");

        // When all projects are shown and at least one pseudo option exists, the list shows the
        // cross-project union for group position 0. Otherwise it shows the active labels of proj's
        // first included group, named relative to proj.
        if(selproj==null && showAllprojs + showCurprojs + showCurproj > 0)
        {
            Set<String> labels = getAllLabels(projiter).getOrDefault(0, new TreeSet<String>());
            for (String label : labels)
                HtmlUtil.printOption(out, label, false);
            il.writeAfterValues(out);
        }
        else
        {
            if(firstGroup != -1)
            {
                LabelNameIterator labeliter = groups[firstGroup].getLabels().getActive();
                while(labeliter.hasNext())
                {
                    final LabelName ln = labeliter.nextLabelName();
                    HtmlUtil.printOption(out, ln.getShortName(proj), false);
                }
            }
            il.writeAfterValues(out);
        }
        int numsel = selected.size();
        for (String s: selected)
        {
            HtmlUtil.printOption(out, s, false);
        }
        
        il.writeAfterSelected(out, getDoneOnClick() );

        // With fqlabels true, null is passed for the project, so curProj is written as an empty
        // string.
        writeDataForLabelSelector(out, start, (fqlabels) ? null : proj, projiter);

        if(addUnrecognized!=null || remUnrecognized!=null)
            il.writeUnrecognizedError(out);

        il.writeAfterJavaScriptData(out);
    }

   
    private static final boolean include_group(LabelGroup group)
    {
        // Every group is included except the one named RsProcessor.TYPE_SEMANTIC.
        return ! RsProcessor.TYPE_SEMANTIC.equals(group.getName());
    }
    
    
    //  T r a c t i o n V i e w   M e t h o d s
    
    /** Generate the view. */
    @Override
    public void generate() throws IOException
    {
        // process does nothing here, so any trigger leaves the state unchanged and the page is
        // always rendered.
        String trigger = context.getFormParser().findTrigger();
        if (trigger != null)
            process(trigger);
        display(context.getWriter() );
    }

    /** Return the volume index for this view. */
    @Override
    public int getVolumeIndex()
        { return(0); }
    
    public void writeDataForLabelSelector(PrintWriter out, int start, Project proj, ProjectIterator projiter) throws IOException
    {
		// The short form uses "o" as the JavaScript array name, and descriptions go to "od".
		writeDataForLabelSelector("o", out,start,proj,projiter);
    }

    /**
     * Writes nested arrays name[i][j][k] holding label short names and name+"d"[i][j][k] holding
     * descriptions. Here i is the option index in the project list, j the included-group position
     * and k the label position. It also writes addCatPerm[i] with the create permission and a
     * curProj variable.
     */
    public void writeDataForLabelSelector(String name, PrintWriter out, int start, Project proj, ProjectIterator projiter) throws IOException
    {
        out.println("");
        if(proj==null)
            out.println("var curProj = '';");
        else
            out.println("var curProj = '" + proj.getName() + "';");
        out.println("var fillerEntry = '" + FILLER_ENTRY + "';");
        // With pseudo options, index 0 holds the cross-project union and indices 1 to start-1 get
        // empty arrays. For example, start = 3 gives o[0] as the union, o[1] and o[2] empty, and
        // the projects from o[3].
        if(showAllprojs + showCurprojs + showCurproj > 0)
        {
            out.println("// union of labels used by allprojs/curprojs/curproj");
            Map<Integer,Set<String>>/*label group: label*/ sets = getAllLabels(projiter);
            int groupindex=0;
            // groupindex counts only the non-null sets, in the map's iteration order.
            for (Set<String> labelSet : sets.values())
            {
                if(labelSet!=null) writeValues(name,out, 0, groupindex++, labelSet);
            }
            out.println("// fillers");
            for(int i=1;i<start;i++)
            {
                out.println(name + "[" + i + "]" + " = new Array();");
                out.println(name + "d[" + i + "]" + " = new Array();");
            }
        }
        out.println("// project labels");
        if(projiter!=null)
        {
            projiter.reset();
            // Starting at start places each project's data at the same index as its option in the
            // project list.
            int i = start;
            out.println("var addCatPerm = new Array();");
            TractionSecurityManager tsm = context.getSecurityManager();
            while(projiter.hasNext())
            {
                Project cur = projiter.nextProject();
                LabelGroup[] groups = cur.getLabelGroups(context);
                int groupindex=0;
                for(int j=0;j<groups.length;j++)
                {
                    if(include_group(groups[j]))
                    {
                        // The create-label permission is checked per project and written again for
                        // each of that project's included groups, always with the same value.
                        writeValues(name, out, i, groupindex++,groups[j].getLabels().getActive(),tsm.checkCreateNewLabelsQ(cur));
                    }
                }
                // i advances even for a project with no included groups, which keeps later
                // projects aligned with their options.
                i++;
            }
        }
        else
        {
            // Without an iterator, only the two empty top-level arrays are declared.
            out.println("var " + name + " = new Array();");
            out.println("var " + name + "d = new Array();");
        }
    }
    
    private void writeValues(String name, PrintWriter out, int i, int j, LabelNameIterator labeliter, boolean addCatPerm) throws IOException
    {
        // Group position 0 starts a new row for index i. Only index 0 also declares the top-level
        // variables, so the entry for index 0 and group 0 has to be written before any other.
        if(j==0)
        {
            out.println("");
            if(i==0)
            {
                out.println("var " + name + " = new Array();");
                out.println("var " + name + "d = new Array();");
            }
            out.println(name + "[" + i + "]" + " = new Array();");
            out.println(name + "d[" + i + "]" + " = new Array();");
        }
        out.println(name + "[" + i + "][" + j + "]" + " = new Array();");
        out.println(name + "d[" + i + "][" + j + "]" + " = new Array();");
        // Written once per group, so for the same i the last group's value is the one left.
        out.println("addCatPerm[" + i + "] = " + addCatPerm + ";");
        if(labeliter!=null)
        {
            // A blank line follows only non-empty label lists.
            boolean printedSomething = labeliter.hasNext();
            int k=0;
            while(labeliter.hasNext())
            {
                final LabelName ln = labeliter.nextLabelName();
                // Names go through escapeJsString. Descriptions pass through
                // StringEscapeUtil.escapeChars, first for backslash and then for single quote, and
                // a null result becomes an empty string through defaultString.
                out.println(name + "[" + i + "][" + j + "][" + k + "]" + " = '" + escapeJsString(ln.getShortName()) + "';");
                out.println(name + "d[" + i + "][" + j + "][" + k + "]" + " = '"
                        + StringUtils.defaultString(StringEscapeUtil.escapeChars(
                        StringEscapeUtil.escapeChars(ln.getDescription(context.getDefaultJournalRequest()), '\\'), '\''))
                        + "';");
                k++;
            }
            if(printedSomething)
                out.println("");
        }
    }

    /**
     * Same layout as the iterator version, except that every description is an empty string and no
     * addCatPerm entry is written; the union data uses this version.
     */
    private void writeValues(String name, PrintWriter out, int i, int j, Collection<String> labels) throws IOException
    {
        if(j==0)
        {
            out.println("");
            if(i==0)
            {
                out.println("var " + name + " = new Array();");
                out.println("var " + name + "d = new Array();");
            }
            out.println(name + "[" + i + "]" + " = new Array();");
            out.println(name + "d[" + i + "]" + " = new Array();");
        }
        out.println(name + "[" + i + "][" + j + "]" + " = new Array();");
        out.println(name + "d[" + i + "][" + j + "]" + " = new Array();");
        Iterator<String> iter = labels.iterator();
        boolean printedSomething = iter.hasNext();
        int k=0;
        while(iter.hasNext())
        {
            out.println(name + "[" + i + "][" + j + "][" + k + "]" + " = '" + escapeJsString(iter.next()) + "';");
            out.println(name + "d[" + i + "][" + j + "][" + k + "]" + " = '';");
            k++;
        }
        if(printedSomething)
            out.println("");
    }
}
