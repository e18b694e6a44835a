package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.FormUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Abstract base class for most <code>&lt;t:select&gt;</code> 
 * elements for projects.
 * <p/>
 * Children classes must override at least the 
 * getProjectIterator method, that returns an 
 * projectset interator, i.e. getActive().
 * <p/>
 * These project iterators yield the projects that 
 * appear as options in selection list.  Optionally 
 * <code>All Projects</code> and <code>Multiple Projects</code> 
 * options may be written ahead of the project options.
 * <p/>
 * Selected projects are only honored if they appear in the list 
 * of projects.  This can be forced by specifying 
 * <code>forcecurrent="yes"</code>.
 * <p/>
 * The <code>All Projects</code> option is selected when the
 * journal request includes all projects; the
 * <code>Multiple Projects</code> option is written when the
 * journal request has more than one project.
 * <p/>
 * All of the attributes are optional.
 *
 * <table border="1">
 * <tr><th>attribute:</th>
 * 	<th>values:</th>
 * 	<th>effect:</th></tr>
 *
 * <tr><td><code>name</code></td>
 * 	<td>form field name</td>
 * 	<td>name for &lt;select&gt; element</td></tr>
 *
 * <tr><td rowspan="3"><code>value</code></td>
 * 	<td>&nbsp;</td>
 * 	<td>(omitted).  Option values will be project names.</td></tr>
 * <tr><td><code>id</code></td>
 * 	<td>Option values will be numerical project IDs.</td></tr>
 * <tr><td><code>shareurl</code></td>
 * 	<td>Option values will be project share URLs.</td></tr>
 *
 * <tr><td><code>selected</code></td>
 * 	<td>a project's name</td>
 * 	<td>Specifies the selected project.</td></tr>
 *
 * <tr><td rowspan="2"><code>forcecurrent</code></td>
 * 	<td>(omitted)</td>
 * 	<td>The specified selected project is ignored 
 * 		unless an option exists for it.
 * 	</td></tr>
 * <tr><td><code>on</code>, <code>yes</code>, or <code>true</code></td>
 * 	<td>The specified selected project is included
 * 		as an option, whether or not the 
 * 		project would normally be included.
 * 	</td></tr>
 *
 * <tr><td><code>forcesingle</code></td>
 * 	<td><code>on</code>, <code>yes</code>, or <code>true</code></td>
 * 	<td>No <code>All Projects</code> or <code>Multiple Projects</code>
 * 		option is written; without a selected project and a
 * 		selected blank option, the request's project is selected.
 * 	</td></tr>
 *
 * <tr><td rowspan="2"><code>blank</code></td>
 * 	<td>(omitted)</td>
 * 	<td>a blank option is written only if the subclass forces one.</td></tr>
 * <tr><td>* (anything)</td>
 * 	<td>a blank option with this text is written.</td></tr>
 *
 * <tr><td><code>blankoptional</code></td>
 * 	<td><code>on</code>, <code>yes</code>, or <code>true</code></td>
 * 	<td>the blank option is written only if it is selected.</td></tr>
 *
 * <tr><td><code>blankvalue</code></td>
 * 	<td>* (anything)</td>
 * 	<td>value of the blank option.</td></tr>
 *
 * <tr><td><code>showall</code></td>
 * 	<td><code>on</code>, <code>yes</code>, or <code>true</code></td>
 * 	<td>the <code>All Projects</code> option is written unless
 * 		<code>forcesingle</code> is set.</td></tr>
 *
 * <tr><td><code>allname</code></td>
 * 	<td>* (anything)</td>
 * 	<td>display text of the <code>All Projects</code> option.</td></tr>
 *
 * <tr><td><code>allvalue</code></td>
 * 	<td>* (anything)</td>
 * 	<td>value of the <code>All Projects</code> option.</td></tr>
 *
 * <tr><td><code>optionattributes</code></td>
 * 	<td>* (anything)</td>
 * 	<td>attributes written on each option.</td></tr>
 *
 * <tr><td><code>active</code></td>
 * 	<td>integer (default 0)</td>
 * 	<td>filter for the projects that are listed.</td></tr>
 *
 * </table>
 */
public abstract class SelectProject extends Tag {
	protected SelectProject(Configuration config) {
		super(config);
	}


    public static final String ATTR_NAME = "name";
    public static final String ATTR_VALUE = "value";
    public static final String ATTR_SELECTED = "selected";
    public static final String ATTR_FORCESINGLE = "forcesingle";
    public static final String ATTR_FORCECURRENT = "forcecurrent";
    public static final String ATTR_SHOWALL = "showall";
    public static final String ATTR_ATTRIBUTES = "attributes";
    public static final String ATTR_BLANK = "blank";
    public static final String ATTR_BLANK_OPTIONAL = "blankoptional";
    public static final String ATTR_OPTION_ATTRIBUTES = "optionattributes";
    public static final String ATTR_ALL_NAME = "allname";
    public static final String ATTR_ALL_VALUE = "allvalue";
    public static final String ATTR_BLANK_VALUE = "blankvalue";
    public static final String ATTR_ACTIVE = "active";

    /**
     * Convenience method returning the selected project for this selection list.
     * <p>
     * This will be the explicitly selected project or null if no project 
     * is selected.
     * 
     * @param scope  the current scope.
     * @return The selected project.
     * @see #getExplicitlySelectedProject(Scope)
     */
    protected Project getSelectedProject(Scope scope) {
        // Subclasses may override this to choose a different selected project; eval and
        // forceSelectBlankOption both go through it.
        return getExplicitlySelectedProject(scope);
    }

    /**
     * Get the selected project, but only if it is in the list as an option
     * for this selector.
     *
     * @param scope the current scope
     * @return  The explicitly selected project, or null if not.
     */
    protected final Project getExplicitlySelectedProject(Scope scope) {
        final Context context = scope.getContext();

        Project selectedproj = null;
        String selected = getAttributeValue(ATTR_SELECTED, scope, null);
        if (selected != null)
            selectedproj = context.getSdkFactory().createProject(context,
                                                                 selected);

        boolean selectionvalid = selectedproj != null && 
                                        selectedproj.isValid();
        // With forcecurrent set a valid project counts as in the list without searching; otherwise
        // the subclass iterator is scanned.
        boolean selectioninlist = selectionvalid &&
		NativeTypeConversion.stringToBoolean
		    (getAttributeValue(ATTR_FORCECURRENT, scope, null), false);
	if (selectionvalid && !selectioninlist) {
	    final ProjectSet set = context.getJournal()
		.getProjects(context);
	    if (selectionvalid) {
		for (ProjectIterator list = getProjectIterator(scope, set);
		     !selectioninlist && list.hasNext();)
		    selectioninlist = list.nextProject().equals(selectedproj);
	    }
	}
	// Any missing, invalid or unlisted selection yields null.
	if (!selectionvalid || !selectioninlist)
	    selectedproj = null;
	return selectedproj;
    }

    /**
     * Is a blank option to be forced?  This method can be used to
     * force the creation of a blank option when no blank attribute
     * is given.
     *
     * @param scope the current scope
     * @return true if a blank option is to be written
     */
    protected boolean forceBlankOption(Scope scope) {
        return false;
    }

    /**
     * if we do use a forced blank option, should it be selected?
     *
     * @param scope the current scope
     * @return true if a blank option should be selected
     */
    protected boolean forceSelectBlankOption(Scope scope) {
        return getSelectedProject(scope) == null;
    }

    /**
     * Get the value for the blank option.
     *
     * @param   scope	the current scope.
     * @param value_as_id  true if the value is to be a project ID
     * @param value_as_shareurl	true if the value is to be a project share URL
     * @return	The value for the blank option.
     */
    protected String getBlankValue(Scope scope, boolean value_as_id, boolean value_as_shareurl) {
	String ret = getAttributeValue(ATTR_BLANK_VALUE, scope, null);
	if (ret == null) {
	    // The default blank value for IDs is "-1"; names and share URLs both default to the empty
	    // string.
	    if (value_as_id)
                ret = "-1";
	    else if (value_as_shareurl)
		ret = "";
	    else
		ret = "";
	}
	return ret;
    }

    /**
     * Get the value for the all option.
     *
     * @param   scope the current scope.
     * @param value_as_id  true if the value is to be a project ID
     * @param value_as_shareurl	true if the value is to be a project share URL
     * @param allprojs true if the request contains all projects.
     * @return	The value for the all option.
     */
    protected String getAllValue(Scope scope, boolean value_as_id, boolean value_as_shareurl, boolean allprojs) {
    	String fromAttrVal = getAttributeValue(ATTR_ALL_VALUE,
    			scope, null);
        if (fromAttrVal != null)
	    return fromAttrVal;
        // When the request already includes all projects, the all option's value is empty unless
        // allvalue is given.
        if (allprojs)
	    return "";
        if (value_as_id)
	    return "-1";
        else if (value_as_shareurl)
	    return scope.getCurrentUrlGenerator().fullyQualify("/db/share/");
        // Project names are sent with a "::" prefix, and "::*" stands for all projects.
        return "::*";
    }

    /**
     * Get the text for the all option.
     *
     * @param   scope the current scope.
     * @return  The text for the all option.
     */
    protected String getAllText(Scope scope) {

	return getAttributeValue(ATTR_ALL_NAME, scope,
                                 i18n.core("All_Projects"));
    }

    /** Get the value for an option.
     *
     * @param   cur	The corresponding project.
     * @param urlgen the URL generator for share URLs
     * @param value_as_id  true if the value is to be a project ID
     * @param value_as_shareurl	true if the value is to be a project share URL
     * @return	The value for the project option.
     */
    protected String getProjectValue(Project cur, TractionUrlGenerator urlgen, boolean value_as_id, boolean value_as_shareurl) {
	String ret;
        if (value_as_id)
	    ret = String.valueOf(cur.getId());
	else if (value_as_shareurl)
	    ret = FormUtil.cvtForXML(cur.getShareURL(urlgen));
	else
	    ret = "::" + cur.getName();
	return ret;
    }

    /**
     * Emit a <select> element for the current journal request projects.
     */
    public final void eval(Scope scope, PrintWriter out) 
			throws IOException {
	String name = getAttributeValue(ATTR_NAME, scope, "rs");
	// Any value other than "id" or "shareurl", including the default "rs", yields project-name
	// values.
	String value = getAttributeValue(ATTR_VALUE, scope, "rs");
        boolean value_as_id = "id".equals(value);
        boolean value_as_shareurl = "shareurl".equals(value);

        String blankvalue = getBlankValue(scope, value_as_id, value_as_shareurl);

        boolean forceSingle = NativeTypeConversion.stringToBoolean
	    (getAttributeValue(ATTR_FORCESINGLE, scope, null), false);

        boolean forceCurrent = NativeTypeConversion.stringToBoolean
	    (getAttributeValue(ATTR_FORCECURRENT, scope, null), false);

        boolean showAll = NativeTypeConversion.stringToBoolean
	    (getAttributeValue(ATTR_SHOWALL, scope, null), false);

	String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");
	String optionAttributes =
	    getAttributeValue(ATTR_OPTION_ATTRIBUTES, scope, null);

        HtmlUtil.writeBeginSelect(out, name, attributes);

        CJournalRequest jreq = scope.getCurrentJournalRequest();
        ProjectSet set = scope.getContext()
            .getJournal().getProjects(scope.getContext());

        Project curproj = getSelectedProject(scope);
        boolean allprojs = jreq.includesAllProjects();

        // Without a blank attribute a blank option appears only when a subclass forces it, and
        // then with empty text.
        String blanktext = getAttributeValue(ATTR_BLANK, scope, null);
	boolean selectblank;
	if (blanktext == null) {
	    if (forceBlankOption(scope)) {
		selectblank = forceSelectBlankOption(scope);
		HtmlUtil.writeOption(out, "", blankvalue, selectblank, optionAttributes);
	    } else {
		selectblank = false;
	    }
        } else {
	    selectblank = forceSelectBlankOption(scope);
	    // With blankoptional set, the blank option is written only when it would be selected.
	    if (NativeTypeConversion.string2boolean
		    (getAttributeValue(ATTR_BLANK_OPTIONAL, scope, null),
		     false)) {
		if (selectblank)
		    HtmlUtil.writeOption(out, blanktext, blankvalue, true,
			optionAttributes);
	    } else {
		HtmlUtil.writeOption(out, blanktext, blankvalue, selectblank,
		    optionAttributes);
	    }
	}

	// forcesingle suppresses the All and Multiple options; the request's project is then selected
	// unless a project or the blank option already is.
	if (forceSingle) {
	    if (null == curproj && !selectblank)
		curproj = jreq.getProject();
	} else if (allprojs) {
            if (showAll) {
                HtmlUtil.writeOption(out, getAllText(scope), 
				getAllValue(scope, value_as_id, value_as_shareurl, true),
                                     true, optionAttributes);
            }
        } else {
            if (showAll) {
                HtmlUtil.writeOption(out, getAllText(scope), 
				getAllValue(scope, value_as_id, value_as_shareurl, false),
                                     false, optionAttributes);
            }
	    // With one project in the request that project is preselected; otherwise a selected
	    // "Multiple Projects" option with an empty value is written.
	    if (jreq.getProjects().length == 1) {
		if (curproj == null && !selectblank)
		    curproj = jreq.getProject();
	    } else
		HtmlUtil.writeOption(out, i18n.core("Multiple_Projects"), "", true,
		    optionAttributes); 
        }

        // A null current project needs no option, so it counts as already printed.
        boolean printedCurrent = (curproj == null);

	final int active =
	    NativeTypeConversion.string2int(getAttributeValue(ATTR_ACTIVE,
						scope, null), 0);

        TractionUrlGenerator urlgen = scope.getCurrentUrlGenerator();
	for (ProjectIterator iter = getProjectIterator(scope, set);
	     iter.hasNext();) {
            Project cur = iter.nextProject();
	    // Projects that do not match the active filter are skipped, which may also skip the
	    // current project.
	    if (!ProjectsTag.isMatch(cur, active))
		continue;
            if (cur.equals(curproj)) {
                printedCurrent = true;
                HtmlUtil.writeOption(out, cur.getDisplayName(),
                                     getProjectValue(cur, urlgen, value_as_id, value_as_shareurl),
                                     true, optionAttributes);
            } else {
                HtmlUtil.writeOption(out, cur.getDisplayName(),
                                     getProjectValue(cur, urlgen, value_as_id, value_as_shareurl),
                                     false, optionAttributes);
            }
        }

        // With forcecurrent the selected project is appended last when the iterator did not yield
        // it.
        if (!printedCurrent && forceCurrent && curproj != null) {
            HtmlUtil.writeOption(out, curproj.getDisplayName(),
                                 getProjectValue(curproj, urlgen, value_as_id, value_as_shareurl),
                                 true, optionAttributes);
	}

        HtmlUtil.writeEndSelect(out);
    }

    /**
     * Get the project iterator for this selection list.
     * Children classes must implement this method.
     *
     * @param   scope	the current scope
     * @param   set	The project set from which to iterate
     * @return	The project iterator.
     */
    public abstract ProjectIterator getProjectIterator(Scope scope,
	ProjectSet set);
}
