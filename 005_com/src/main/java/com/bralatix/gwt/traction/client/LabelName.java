package com.bralatix.gwt.traction.client;

import com.bralatix.gwt.traction.client.util.CookiePrefs;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;
import java.util.Comparator;

/**
 A LabelName represents a label, optionally within a {@link Project}. The associated
 {@link #project} may be null.
 @see #getName(Project)
 @see #getProject()
 @see #getId()
 */
public class LabelName implements ViewContent, Searchable
{
    /**
     Compares two strings to see if they represent the same label name. Case, spaces,
     quotations and the new-marker are ignored.
     <br>If both strings reference a project and the projects differ, these aren't equal;
     otherwise the project is ignored.
     */
    public static final Comparator<String> PARSING_COMPARATOR = new Comparator<String>()
    {
        // Nulls sort after any string, so the order is only meaningful for null placement; any two
        // differing non-null names compare as 1 or -1 regardless of argument order.
        @Override
        public int compare(String first, String second)
        {
            if (first == null)
            {
                if (second == null)
                    return 0;
                else
                    return 1;
            }
            //else
            if (second == null)
                return -1;
            //else
            LabelName la = parseSingle(null, first, false);
            // Parsing with no context project and no single-colon form, so only "::P:" or "//P/"
            // introduces a project here.
            LabelName lb = parseSingle(null, second, false);
            // Differing projects only count when both sides name one; a label with no project
            // matches the same label in any project.
            if (la.getProject() != null && lb.getProject() != null
                && !la.getProject().equals(lb.getProject()))
                return -1;
            else
            {
                // Clearing the projects makes equals fall back to comparing names alone, since
                // parsed labels carry no id.
                la.setProject(null);
                lb.setProject(null);
            }
            //irrelevant for hash:
            la.setNew(false);
            lb.setNew(false);
            // Equality here ignores case, quotes and spaces because equals does; "a b" and "AB"
            // compare as 0.
            return la.equals(lb) ? 0 : 1;
        }
    };

    /**
     * Find the label names in <code>list</code> matching <code>query</code> and <code>pattern</code>.
     *
     * @return at most <code>maxresults</code> matching label names.
     */
    public static final ArrayList<LabelName> findLabelMatches(ArrayList<LabelName> list,
                                                              String query,
                                                              String pattern,
                                                              int maxresults)
    {
        return GwtUtil.findMatches(list, query, pattern, maxresults);
    }

    /**
     * Extracts label names from a string according to the RapidSelector syntax.
     * @see #parseSingle(Project, String, boolean)
     */
    public static final ArrayList<LabelName> parse(Project contextProject, String rs)
    {
        ArrayList<LabelName> ret = new ArrayList<LabelName>();
        // Quoted parts stay whole, so a label containing spaces survives as a single part.
        ArrayList<String> parts = GwtUtil.splitQuoted(rs);
        for (String part : parts)
        {
            // Empty parts, such as from repeated separators, produce no label.
            if (!part.isEmpty())
                ret.add(parseSingle(contextProject, part, false));
        }
        return ret;
    }

    /**
     * Extracts a single label name, parsed according to the RapidSelector syntax. Any existing
     * quotes are removed prior to parsing.
     */
    public static final LabelName parseSingle(Project contextProject,
                                              final String input_,
                                              boolean allowSingleColonProject)
    {
        // Quotes are dropped before any index is taken, so all positions below refer to the
        // unquoted text.
        String input = input_.replace("\"", "");
        // "::" and "//" are interchangeable project markers; the slash forms mirror every colon
        // form below.
        int cc = GwtUtil.indexOfFirst(input, "::", "//", 0);
        int ccplus = cc + 2;
        // The single-colon project form (":P:label") is only tried when no double marker exists
        // and the caller allows it.
        if (cc == -1 && allowSingleColonProject)
        {
            cc = GwtUtil.indexOfFirst(input, ":", "/", 0);
            // A single colon only counts as a project marker at position 0, or at 1 after "+";
            // otherwise it is treated as absent.
            if (isColonOrPlusColon(cc, input))
                ccplus = cc + 1;
            else
                cc = -1;
        }
        int c = -1;
        String projName = null;
        String label = null;
        if (cc != -1) //1st colon
        {
            // The second delimiter ends the project name; for "::P:x", ccplus is 2 and c is 3,
            // giving project "P".
            c = GwtUtil.indexOfFirst(input, ":", "/", ccplus); //2nd
            if (c != -1)
                projName = input.substring(ccplus, c);
            else if (isColonOrPlusColon(cc, input))
            {
                // "::P" with nothing after it names a project only, returned with a null label and
                // never flagged as new.
                projName = input.substring(ccplus);
                return new LabelName(projName != null ? new Project(projName) : null, null);
            }
            else
                c = cc; //set c = first
        }
        else
            c = GwtUtil.indexOfFirst(input, ":", "/", 0);
        // Without a project marker, the text before a colon is only cut off when the colon leads
        // the input (":x" or "+:x"); "a:b" stays the whole label.
        if ((cc != -1 && c != -1) || isColonOrPlusColon(c, input))
            label = input.substring(c + 1);
        else
            label = input;

        // The context project applies only when the input named none explicitly.
        if (projName == null && contextProject != null)
        {
            projName = contextProject.getName();
            // A label typed as "P:x" while in project P is reduced to "x"; the match is
            // case-sensitive and must start at index 0.
            if (projName != null //2nd fallback: pname:label
                && GwtUtil.indexOfFirst(label, projName + ":", projName + "/", 0) == 0)
                    label = label.substring(projName.length() + 1);
        }
        // Remaining slashes become colons, so a label always stores the colon form.
        label = label.replace("/", ":");
        LabelName ret = new LabelName(projName != null ? new Project(projName) : null, label);
        // The new-marker is detected on the whole input, so "+::P:x" and "+x" are both new.
        if (input.trim().startsWith("+"))
            ret.isNew = true;
        return ret;
    }

    private static final boolean isColonOrPlusColon(int colonIndex, String input)
    {
        // Index 1 is accepted only after a leading "+", so "+:label" and "+::project" parse like
        // their unmarked forms.
        return colonIndex == 0 ||
            //handle +:label and +::project
               (colonIndex == 1 && input.charAt(0) == '+');
    }

    protected Project project;
    protected String typePrefix;
    protected String name;
    protected String desc;
    protected String id;
    protected String iconUrl;
    protected boolean active;
    protected boolean isNew = false;

    public LabelName()
    {}

    /**
     Creates a LabelName without a project.
     */
    public LabelName(String name, String id)
    {
        this(null, name, id, null);
    }

    public LabelName(Project project, String name)
    {
        this(project, name, null, null);
    }

    public LabelName(Project project, String name, String id)
    {
        this(project, name, id, null);
    }

    public LabelName(Project project, String name, String id, String icon)
    {
        this(project, name, id, icon, null);
    }

    public LabelName(Project project, String name, String id, String icon, String desc)
    {
        this(project, name, id, icon, desc, true);
    }

    public LabelName(Project project, String name, String id, String icon, String desc, boolean active)
    {
        this(project, name, id, icon, desc, active, null);
    }

    /**
     * The type argument is stored as typePrefix; it may be null.
     */
    public LabelName(Project project, String name, String id, String icon, String desc, boolean active, String type)
    {
        this.project = project;
        this.name = name;
        this.id = id;
        this.iconUrl = icon;
        this.desc = desc;
        this.active = active;
        this.typePrefix = type;
    }

    /**
     * Marks the label as not yet existing, which adds the "+" prefix in its rapid selector and
     * prefixed names.
     */
    public static final LabelName newLabel(Project project, String name)
    {
        LabelName ret = new LabelName(project, name);
        ret.isNew = true;
        return ret;
    }

    public static final LabelName newLabel(Project project, String name, boolean activeStatus)
    {
        LabelName ret = newLabel(project, name);
        ret.active = activeStatus;
        return ret;
    }

    public static final EntryLabelName createEntryLabel(EntryDetails details)
    {
        return new EntryLabelName(details);
    }

    public Project getProject()
    {
        return project;
    }

    public void setProject(Project project)
    {
        this.project = project;
    }

    /**
     * @return the plain name if this LabelName has no project or belongs to <code>project</code>,
     *         otherwise the name prefixed with its project (<code>[+]:P:labelname</code>, using the
     *         preferred label delimiter).
     */
    public String getName(Project project)
    {
        if (this.project == null)
            return name;
        // Projects are matched by id reference equality, not by name or equals.
        if (project != null && this.project.id == project.id)
            return name;
        final String delimiter = CookiePrefs.get(CookiePrefs.Preference.LabelDelimiter);
        // With delimiter ":" and new label "x" in foreign project "P", this gives "+:P:x".
        return (isNew ? "+" : "") + delimiter + this.project.getName() + delimiter + name;
    }

    public String getNameWithType(Project project)
    {
        final String delimiter = CookiePrefs.get(CookiePrefs.Preference.LabelDelimiter);
        // The type "topic" is treated as no type and never shown as a prefix.
        String withType = (typePrefix != null && !"topic".equalsIgnoreCase(typePrefix)) ?
            (delimiter + typePrefix + delimiter + name)/*type:label*/ :
            name;
        if (this.project == null)
            return withType;
        if (project != null && this.project.id == project.id)
            return withType;
        return (isNew ? "+" : "") + delimiter + this.project.getName() + delimiter + withType;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return desc;
    }

    public void setDescription(String desc)
    {
        this.desc = desc;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public String getId()
    {
        return id;
    }

    public String getLocalName()
    {
        return name;
    }

    public String getIconUrl()
    {
        return iconUrl;
    }

    public void setIconUrl(String icon)
    {
        iconUrl = icon;
    }

    /**
     * @return the iconUrl without the path
     */
    public String getIconFileName()
    {
        if (iconUrl == null)
            return null;
        return iconUrl.substring(iconUrl.lastIndexOf("/") + 1);
    }

    public boolean isNew()
    {
        return isNew;
    }

    public void setNew(boolean isNew)
    {
        this.isNew = isNew;
    }

    public boolean isComplete()
    {
        return (name != null && !name.isEmpty());
    }

    /**
     * Render the completion as an HTML div element.
     * @see #getCompletion(String, String)
     */
    @Override
    public final String getCompletionHtml(String query)
    {
        return getCompletion(query, null);
    }

    /**
     * Render the completion as an HTML div element with the query highlighted and the icon,
     * leaving out a leading <code>prefix</code> of the name.
     * @see #getCompletionHtml(String)
     */
    public final String getCompletion(String query, String prefix)
    {
        // A label without a name stands for a project alone; project must then be non-null.
        if (name == null)
            return project.getCompletionHtml(query);

        String text = name;
        if (prefix != null)
        {
            prefix = prefix.toLowerCase();
            String lower = text.toLowerCase();
            // The prefix is removed case-insensitively; if the name does not start with it, the
            // whole name is shown.
            if (lower.startsWith(prefix))
                text = text.substring(prefix.length());
        }
        // Without an icon a placeholder image keeps the layout of the completion row.
        final String img = iconUrl != null ? iconUrl : "/images/modern/px.gif";
        return "<div>"
                    + GwtUtil.highlightQuery(text, query)
                    + "<img src=\""+img+"\">"
               + "</div>";
    }

    @Override
    public String toString()
    {
        return "project="+project+" name="+name+" isNew="+isNew+" icon="+iconUrl;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof LabelName))
            return false;
        LabelName o = (LabelName)other;
        // Ids decide only when both sides have one; otherwise the rapid selector format is
        // compared, so hashCode must stay consistent with both paths.
        if (id != null && o.id != null)
            return id.equals(o.id);
        else
        {
            String rs1 = getRapidSelectorFormat();
            String rs2 = o.getRapidSelectorFormat();
            // The first comparison is a fast path; the second also ignores quotes and spaces.
            if (rs1.equalsIgnoreCase(rs2))
                return true;
            else
                return removeQuotesAndSpaces(rs1).equalsIgnoreCase(removeQuotesAndSpaces(rs2));
        }
    }

    @Override
    public int hashCode()
    {
        // equals may match by id or by rapid selector format, and these links can join any two
        // labels, so only a constant hash stays consistent with it.
        return 0;
    }

    public static final String removeQuotesAndSpaces(String rs)
    {
        // Removes every space, including inner ones, so "a b" and "ab" become the same.
        return rs.replace("\"", "")
                 .replace(" ", "");
    }

    public static final String removePlusQuotesAndSpaces(String rs)
    {
        return removeQuotesAndSpaces(rs).replace("+", "");
    }


    //##################################  Searchable  ####################################

    @Override
    public boolean isExactMatch(String query)
    {
        return name.equalsIgnoreCase(query);
    }

    @Override
    public boolean isPrefixMatch(String query)
    {
        // The query is expected already lower-cased, since only the name is converted here.
        return query.isEmpty() || name.toLowerCase().startsWith(query);
    }

    @Override
    public boolean isInfixMatch(String query)
    {
        return name.toLowerCase().contains(query);
    }

    @Override
    public boolean isOrderedMatch(String query)
    {
        return GwtUtil.isOrderedMatch(query, name.toLowerCase());
    }

    @Override
    public boolean isPatternMatch(String pattern)
    {
        // A null pattern matches everything; otherwise the whole lower-cased name must match.
        return pattern == null ||
               name.toLowerCase().matches(pattern);
    }

    /**
     * Create the Rapid Selector String for this LabelName.
     * @see #parseSingle(Project, String, boolean)
     * @see #getTractionId()
     * @see #getEditFormat(String)
     */
    public String getRapidSelectorFormat()
    {
        // A name-less label is rendered as a project-only selector "::P", the form parseSingle
        // reads back as project only.
        if (name == null)
            return "::" + project.getName();
        String rs = name;
        // Names with spaces are quoted so the selector survives splitQuoted as one part.
        if (rs.indexOf(' ') != -1)
            rs = "\"" + rs + "\"";
        // Build order gives "+::P:type:label"; each prefix wraps the previous result.
        rs = ":" + rs; //tag
        if (typePrefix != null)
            rs = ":" + typePrefix + rs; //type
        if (project != null)
            rs = "::" + project.getName() + rs;
        if (isNew)
            rs = "+" + rs;
        return rs;
    }

    public TractionId getTractionId()
    {
        return null;
    }

    /**
     * @return the rapid selector format without its leading colon (and new-marker), with
     *         colons replaced by <code>delimiter</code> or the preferred label delimiter
     */
    public String getEditFormat(String delimiter)
    {
        String rs = getRapidSelectorFormat();
        // Skips the leading colon, or "+" plus colon for new labels; "+::P:x" becomes ":P:x"
        // before delimiters are replaced.
        String text = rs.substring(rs.startsWith("+") ? 2 : 1);
        if (delimiter == null)
            delimiter = CookiePrefs.get(CookiePrefs.Preference.LabelDelimiter);
        return text.replace(":", delimiter); //normalization: replace string-wise
    }

    /**
     Returns a null-value or an arbitrary string.
     */
    public String getType()
    {
        return typePrefix;
    }
}
