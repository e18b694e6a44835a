package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.tag.ProjectShareRootURL;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.HtmlUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.function.BiFunction;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base class for any &lt;:selectproject:&gt; tag. Subclasses are responsible 
 * for finding and producing the {@link ProjectIterator} to use to generate the <OPTION> values within the
 * <SELECT>. Subclass should tie in to this implementation via the abstract {@link #getProjectIterator(Scope)} method.
 * 
 * @see SelectProjectVariable
 */
public abstract class
SelectProject
        extends Tag
{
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
     * The format of the values in the different {@link #getProjectValue(Scope, ValueType)}
     * list entries generated as children under the project select.
     */
    protected enum ValueType {
        RS, NAME, ID, SHARE_URL, CUSTOM;
        
        public static final ValueType fromString(String str, ValueType defaultValue) {
            if (StringUtils.isBlank(str)) return defaultValue;
            
            // share URL has a slightly different name than the multi-word translation, so
            // factor that in since it's a bit of an outlier
            if ("shareurl".equalsIgnoreCase(str)) return SHARE_URL;
            
            return ObjectsUtil.enumFromString(ValueType.class, str, defaultValue);
        }
    }
    
    /**
     * Standard constructor
     * @param config
     */
    public SelectProject(Configuration config) {
        super(config);
    }
    
    /**
     * Utility wrapper that returns the selected project for this instance contextual
     * to the current environment.  The current implementation returns the explicitly
     * set selected project by delegating to {@link #getExplicitlySelectedProject(Scope)}
     * 
     * @param scope
     * @return the selected project
     * @see #getExplicitlySelectedProject(Scope)
     */
    protected Project
    getSelectedProject(Scope scope) {
        return getExplicitlySelectedProject(scope);
    }
    
    /**
     * Resolves the project named by the {@link #ATTR_SELECTED} attribute (by ID or name).
     * 
     * If the {@link #ATTR_FORCECURRENT} attribute is true, a valid project is always returned.
     * Otherwise the project must exist within the list of projects returned by
     * {@link #getProjectIterator(Scope)}, or <code>null</code> is returned.
     * 
     * @param scope
     * @return the explicitly selected project, if it can be found
     * @see #getSelectedProject(Scope)
     */
    protected final Project
    getExplicitlySelectedProject(Scope scope) {
        Context context = scope.getContext();
        Project selectedproj = null;
        String selected = getAttributeValue(ATTR_SELECTED, scope);
        if (null != selected) {
            selectedproj = context.getSdkFactory().createProjectFromIdOrName(selected);
        }
        
        boolean selectionvalid = (selectedproj != null && selectedproj.isValid());
        // With forcecurrent set, a valid selection counts as already in the list, so the iterator
        // scan below is skipped and the project is returned even if the iterator never yields it.
        boolean selectioninlist = selectionvalid && NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_FORCECURRENT, scope, null),false);
        if (selectionvalid && !selectioninlist) { // if is valid
            ProjectIterator iter = this.getProjectIterator(scope);
            if (iter != null) {
                // Stops at the first match; an iterator that returns null ends the scan with the
                // selection rejected.
                while (!selectioninlist && iter.hasNext()) {
                    selectioninlist = iter.next().equals(selectedproj);
                }
            }
        }
        
        // A null, invalid or unlisted selection all collapse to null, which callers read as
        // "nothing explicitly selected".
        if (!selectionvalid || !selectioninlist) {
            // override (either the selection is invalid or it is not in the list)
            selectedproj = null;
        }
        
        return selectedproj;
    }
    
    /**
     * Returns <code>true</code> if a blank option must be forced to the top of the list. Default
     * implementation reads the <code>forceBlank</code> attribute, defaulting to <code>false</code>;
     * subclasses may override to provide otherwise
     * 
     * @param scope
     * @return <code>true</code> to force a blank option, or <code>false</code> to handle this
     *      based on the other attributes set in this tag
     */
    protected boolean
    forceBlankOption(Scope scope) {
        // The attribute name here is the literal "forceBlank", not one of the ATTR_ constants
        // above.
        return NativeTypeConversion.stringToBoolean(getAttributeValue("forceBlank", scope), false);
    }
    
    /**
     * Returns <code>true</code> if a blank option must be forced in the top of the list to be selected.
     * 
     * <p>Default implmentation returns <code>true</code> if the result from {@link #getSelectedProject(Scope)}
     * is <code>null</code>, or <code>false</code> otherwise
     * 
     * @param scope
     * @return <code>true</code> to force the blank option to be selected or <code>false</code> if the more
     *      standard logic for the select within {@link #eval(Scope, PrintWriter)} should be used
     * @see #getSelectedProject(Scope)
     */
    protected boolean
    forceSelectBlankOption(Scope scope) {
        // Delegates through getSelectedProject, so a subclass override of that method also changes
        // when the blank option is selected.
        return null == getSelectedProject(scope);
    }
    
    /**
     * @param scope
     * @param valueType
     * @return The blank value for the blank option, if available.  If the {@link #ATTR_BLANK_VALUE}
     *      attribute is set, this value is returned.  Otherwise it returns the blank value based
     *      on the passed value type.
     */
    protected String
    getBlankValue(Scope scope, ValueType valueType) {
        String ret = getAttributeValue(ATTR_BLANK_VALUE, scope);
        if (null == ret) {
            // Only ID gets a non-empty blank value, "-1"; every other value type uses the empty
            // string unless blankvalue is given.
            switch (valueType) {
            case ID:
                ret = "-1";
                break;
            default:
                ret = StringUtils.EMPTY;
            }
        }
        
        return ret;
    }
    
    /**
     * @param scope
     * @param valueType
     * @param allprojs whether the request already includes all projects
     * @return The final value of the <b>All Projects</b> magic value. If the {@link #ATTR_ALL_VALUE}
     *      attribute is set, this value is used. Otherwise an empty string if <code>allprojs</code>
     *      is set, else the "All Projects" RS for {@link ValueType#RS}, "-1" for {@link ValueType#ID},
     *      the project share root URL for {@link ValueType#SHARE_URL}, and an empty string for every
     *      other value
     */
    protected String
    getAllValue(Scope scope, ValueType valueType, boolean allprojs) {
        String fromAttrVal = getAttributeValue(ATTR_ALL_VALUE, scope);
        if (null != fromAttrVal) {
            return fromAttrVal;
        } else if (allprojs) {
            return StringUtils.EMPTY;
        } else {
            switch (valueType) {
            case RS:
                // Rapid selector form for every project, used only for the RS value type.
                return "::*";
            case ID:
                return "-1";
            case SHARE_URL:
                return ProjectShareRootURL.getProjectShareRootURL(scope.getCurrentUrlGenerator());
            default:
                return StringUtils.EMPTY;
            }
        }
    }
    
    /**
     * @param scope
     * @return The display name for the <b>All Projects</b> entry. This name comes from
     *      the {@link #ATTR_ALL_NAME} attribute if set, or the localized "All Projects"
     *      text otherwise
     */
    protected String
    getAllText(Scope scope) {
        return getAttributeValue(ATTR_ALL_NAME, scope, i18n.core("All_Projects"));
    }
    
    /**
     * @param scope
     * @param valueType
     * @return A BiFunction taking in a Scope and Project and returning a single string.
     *      This consists of a specific property derived from the
     *      Project (e.g. share URL for {@link ValueType#SHARE_URL}), or the custom
     *      value for {@link ValueType#CUSTOM}
     *      
     *      @see #getCustomValue(Scope)
     */
    protected BiFunction<Scope, Project, String>
    getProjectValue(Scope scope, ValueType valueType) {
        BiFunction<Scope, Project, String> ret;
        switch (valueType) {
        case RS:
            ret = (s, proj) -> proj.getRapidSelectorFormat();
            break;
        case NAME:
            ret = (s, proj) -> proj.getName();
            break;
        case ID:
            ret = (s, proj) -> NativeTypeConversion.intToString(proj.getId());
            break;
        case SHARE_URL:
            ret = (s, proj) -> proj.getShareURL(s.getCurrentUrlGenerator());
            break;
        case CUSTOM:
            // Resolved once here, so a missing customValue attribute is logged once per eval
            // rather than once per option.
            ret = this.getCustomValue(scope);
            break;
        default:
            // Every ValueType constant is handled above, so this branch is reached only if a new
            // constant is added without a case.
            throw new MatchException(null, null);
        }
        
        return ret;
    }
    
    /**
     * {@inheritDoc}
     * 
     * The implementation will match the <code>jreq</code> for the surrounding report and pull out the
     * set of projects and magic values such as <b>All Projects</b> for the current report, and surround
     * the results in a <code>&lt;SELECT&gt;</code> element.
     * 
     * <p>
     * The blank option (e.g. {@link #ATTR_BLANK}) is added first and does not depend on the value in
     * the <code>jreq</code>. This means you may have ONLY a blank option in the returned list. If no
     * selected project is set, the current project of the request may be selected even though it is
     * not returned from {@link #getProjectIterator(Scope)}
     * </p>
     * <p>
     * If 'allprojects' is set and the <code>showall</code> attribute is not set to {@link Boolean#TRUE},
     * then there will be no <b>All Projects</b> option displayed
     * </p>
     */
    @Override
    public final void
    eval(Scope scope, PrintWriter out) throws IOException
    {        
        String name = getAttributeValue(ATTR_NAME, scope, "rs");
        ValueType valueType = this.getValueType(scope);
        String blankvalue = this.getBlankValue(scope, valueType);
        boolean forceSingle = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_FORCESINGLE, scope, null),false);
        boolean forceCurrent = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_FORCECURRENT, scope, null),false);
        boolean showAll = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_SHOWALL, scope, null),false);
        String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, StringUtils.EMPTY);
        String optionAttributes = getAttributeValue(ATTR_OPTION_ATTRIBUTES, scope, null);
        
        HtmlUtil.printBeginSelect(out, name, attributes);
        
        CJournalRequest jreq = scope.getCurrentJournalRequest();
        // Read before any option is printed because both the blank-option and All Projects
        // decisions below depend on it.
        Project curproj = this.getSelectedProject(scope);
        boolean allprojs = jreq.includesAllProjects();
                
        boolean selectblank = false;
        // handle the blank value, if set
        String blanktext = getAttributeValue(ATTR_BLANK, scope, null);
        // Without a blank attribute, a blank option with empty text appears only when
        // forceBlankOption says so.
        if (null == blanktext) {
            if (this.forceBlankOption(scope)) {
                selectblank = this.forceSelectBlankOption(scope);
                HtmlUtil.printOption(out, StringUtils.EMPTY, blankvalue, selectblank, optionAttributes);
            }
        } else {
            selectblank = this.forceSelectBlankOption(scope);
            // Uses string2boolean here, while the other flags use stringToBoolean.
            if (NativeTypeConversion.string2boolean(getAttributeValue(ATTR_BLANK_OPTIONAL, scope, null), false)) {
                // this is optional (show only if the blank option is selected)
                if (selectblank) {
                    // An optional blank option is printed only when it would be selected, and then
                    // always selected.
                    HtmlUtil.printOption(out, blanktext, blankvalue, true, optionAttributes);
                }
            } else {
                // not optional
                HtmlUtil.printOption(out, blanktext, blankvalue, selectblank, optionAttributes);
            }
        }
        
        // forcesingle skips both the All Projects and Multiple Projects options and falls back to
        // the request's project only when nothing else is selected.
        if (forceSingle) {
            // disregard anything about whether this is a single project
            // and only apply the current project if none is set
            if ((null == curproj) && !selectblank) {
                // nothing set, so set to the current as is the default
                curproj = jreq.getProject();
            }
        } else {
            if (allprojs) {
                if (showAll) {
                    HtmlUtil.printOption(out, this.getAllText(scope), this.getAllValue(scope, valueType, true), true, optionAttributes);
                }
            } else {
                if (showAll) {
                    // If we aren't in an 'All Projects' type scenario (multiple projects) and
                    // showAll is used, we must show the 'All Projects' option (allowing you
                    // to flip to the "All Projects" scenario
                    HtmlUtil.printOption(out, this.getAllText(scope), this.getAllValue(scope, valueType, false), false, optionAttributes);
                }
                
                // TEST for single project
                if (jreq.isSingleProject()) {
                    if ((null == curproj) && !selectblank) {
                        // nothing set, so set to the current as is the default, BUT only
                        // if a blank option isn't set because that's more explicitly what
                        // we want selected in that scenario
                        curproj = jreq.getOnlyProject();
                    }
                } else {
                    // Several projects but not all: a selected placeholder with an empty value is
                    // shown ahead of the project list.
                    HtmlUtil.printOption(out, i18n.core("Multiple_Projects"), StringUtils.EMPTY, true, optionAttributes);
                }
            }
        }
        
        // curproj can still be null here (e.g. when the blank option is selected);
        // in that case no project option is selected
        
        boolean printedCurrent = (curproj == null);
        
        ProjectIterator iter = getProjectIterator(scope);
        ActiveStatusFilter statusFilter = getActiveStatusFilter(scope);
        if (statusFilter != null) {
            // The filter wraps the subclass iterator, so getExplicitlySelectedProject, which reads
            // the unfiltered iterator, may accept a project that is not listed here.
            iter = statusFilter.getFilteredIterator(iter);
        }
        BiFunction<Scope, Project, String> proj2value = this.getProjectValue(scope, valueType);
        
        // child scope used when evaluating the option values (e.g. custom values)
        Scope s = scope.create(this);

        if (iter != null) {
            while (iter.hasNext()) {
                Project cur = iter.next();
                // Projects may repeat in the iterator; every matching entry is printed as
                // selected.
                if (cur.equals(curproj)) {
                    printedCurrent = true;
                    // output the selected option
                    HtmlUtil.printOption(out, cur.getDisplayName(), proj2value.apply(s, cur), true, optionAttributes);
                } else {
                    // output a normal option
                    HtmlUtil.printOption(out, cur.getDisplayName(), proj2value.apply(s, cur), false, optionAttributes);
                }
            }
        }
        
        // Runs after the loop so the current project is added only when the list did not already
        // contain it, avoiding a duplicate entry.
        if (!printedCurrent && forceCurrent) {
            // only do this if we don't explicitly set the current
            // we should do this AFTER we go through the
            // list so we can verify if the explicit selection is
            // included in the iterator (otherwise there may be double entries)
            // we know curproj isn't null here (we check above)
            HtmlUtil.printOption(out, curproj.getDisplayName(), proj2value.apply(s, curproj), true, optionAttributes);
        }
        
        HtmlUtil.printEndSelect(out);
    }
    
    /**
     * @param scope
     * @return The value type for the value option of each <code>&lt;OPTION&gt;</code> child
     *      this produces.  This inspects the {@link #ATTR_VALUE} attribute, using
     *      {@link ValueType#RS} if no attribute is set. This is intended to be an
     *      optional method for subclasses to use
     */
    protected ValueType
    getValueType(Scope scope) {
        // Unrecognised or blank value attributes fall back to RS.
        return ValueType.fromString(getAttributeValue(ATTR_VALUE, scope), ValueType.RS);
    }
    
    /**
     * @param scope
     * @return A {@link BiFunction} that evaluates the custom value for each project through
     *      the <code>customValue=</code> attribute. The function uses 
     *      {@link Scope#setCurrentProject(Project)} and then calls 
     *      {@link Attribute#eval(Scope)} backed by the local scope. This method is only used
     *      if {@link #getValueType(Scope)} returns {@link ValueType#CUSTOM}
     */
    protected BiFunction<Scope, Project, String>
    getCustomValue(Scope scope) {
        Attribute customValue = this.getAttributeByName("customValue");
        if (customValue == null) {
            logWarning(scope, new ConfigurationException("Missing customValue= attribute"),
                    "Can't generate custom value for project select");
            return (s, p) -> StringUtils.EMPTY;
        } else {
            return (s, proj) -> {
                s.setCurrentProject(proj);
                return customValue.eval(s);
                
            };
        }
    }
    
    /**
     * Subclasses must override to provide the {@link ProjectIterator} of the projects to list.
     * 
     * @param scope
     * @return the found {@link ProjectIterator} or <code>null</code> if there are no projects available
     * to be had
     */
    protected abstract ProjectIterator
    getProjectIterator(Scope scope);
    
    /**
     * @param scope
     * @return The active status filter given by the {@link #ATTR_ACTIVE} attribute,
     *      or <code>null</code> if no filter applied
     */
    protected ActiveStatusFilter
    getActiveStatusFilter(Scope scope) {
        String activeAttrStr = getAttributeValue(ATTR_ACTIVE, scope);
        if (activeAttrStr == null) {
            return null;
        } else {
            // A non-numeric active attribute is read as code 0.
            return ActiveStatusFilter.fromCode(NativeTypeConversion.string2int(activeAttrStr, 0));
        }
    }
}
