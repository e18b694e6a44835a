package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.CJournalRequest;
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
 * Outputs a select element with a list of options pertaining to projects.
 * <br>
 * You can specify the value of the options with "value" attribute (default:
 * rs).
 *
 */
public abstract class SelectProject extends Tag {

	public static final String ATTR_NAME = "name"; // String, (optional, default: "rs") name of the select/control element
	public static final String ATTR_VALUE = "value"; // "rs" (default) | "name" | "id" | "shareurl" | "custom"
	public static final String ATTR_SELECTED = "selected"; // String, (optional)  explicitly provide the name or id of a project to use instead of the current selection
	public static final String ATTR_FORCESINGLE = "forcesingle"; // boolean, (optional, default: false) forces the select to always have a project selected, if applicable
	public static final String ATTR_FORCECURRENT = "forcecurrent"; // boolean, (optional, default: false) forces the current project to be selected
	public static final String ATTR_SHOWALL = "showall"; // boolean, (optional, default: false) include the "all projects" option
	public static final String ATTR_ATTRIBUTES = "attributes"; // String, (optional) html attributes to include in the select element
	public static final String ATTR_BLANK = "blank"; // String, (optional) if provided, a blank option is included with the provided value as it's label.
	public static final String ATTR_BLANK_OPTIONAL = "blankoptional"; // Boolean, (default: false) if true use a blank option only if the currently selected project is the blank option, otherwise use the value that would be selected by default without blank. 
	public static final String ATTR_OPTION_ATTRIBUTES = "optionattributes"; // String, (optional) html attributes to include in the option elements
	public static final String ATTR_ALL_NAME = "allname"; // String, (optional, default: "All Projects") the label for the "all projects" option (only relevant if "showall" is true)
	public static final String ATTR_ALL_VALUE = "allvalue"; // String, (optional, default: depends on "value") the value of the "all projects" option
	public static final String ATTR_BLANK_VALUE = "blankvalue"; // String, (default: "" or "-1" depends on "value") the value for the blank option
	public static final String ATTR_ACTIVE = "active"; // int / ActiveStatusFilter.  (optional) filter the list of projects based on the active status

	/** How to generate the value for each option */
	protected static enum ValueType {
		/** Use the rapid selector format of each project */ 
		RS, 
		/** Use the "name" of each project */ 
		NAME,
		/** Use the "id" of each project */ 
		ID, 
		/** Use the share url of each project */ 
		SHARE_URL, 
		/** Configure a chunk of SDL to use as the value (using attribute customValue= ) */
		CUSTOM;
		/**
		 * Parse the given string into a ValueType (case insensitive) or return
		 * the given defaultValue if the string is blank or doesn't match any
		 * valid ValueType
		 */
		public final static ValueType fromString(String sdlValue, ValueType defaultValue) {
			if (StringUtils.isBlank(sdlValue)) {
				return defaultValue;
			} else {
				// "shareurl" is mapped by hand because it does not match the constant name
				// SHARE_URL.
				if ("shareurl".equalsIgnoreCase(sdlValue)) {
					return SHARE_URL;
				} else {
					return ObjectsUtil.enumFromString(ValueType.class, sdlValue, defaultValue);
				}
			}
		}
	};

	protected Project getSelectedProject(Scope scope) {
		return getExplicitlySelectedProject(scope);
	}

	/**
	 * Get the selected project or return null if nothing is explicitly
	 * selected.
	 */
	protected final Project getExplicitlySelectedProject(Scope scope) {
		Context context = scope.getContext();
		Project selectedproj = null;

		String selected = getAttributeValue(ATTR_SELECTED, scope);
		if (selected != null) {
			selectedproj = context.getSdkFactory().createProjectFromIdOrName(context, selected);
		}

		final boolean selectionvalid = selectedproj != null && selectedproj.isValid();
		// With forcecurrent the valid selection is accepted without searching the project list.
		boolean selectioninlist = selectionvalid &&
				NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_FORCECURRENT, scope, null), false);

		if (selectionvalid && !selectioninlist) {

			ProjectIterator iter = getProjectIterator(scope);
			if (iter != null) {
				// Scanning stops at the first match; an iterator that is null or lacks the project
				// leaves the selection rejected.
				while (!selectioninlist && iter.hasNext()) {
					Project cur = iter.nextProject();
					if (cur.equals(selectedproj)) {
						selectioninlist = true;
					}
				}
			}
		}

		// Only a valid project that is forced or found in the list is returned; anything else
		// becomes null.
		if (!(selectionvalid && selectioninlist)) {
			selectedproj = null;
		}
		return selectedproj;
	}

	//subclasses override to their own preference
	protected boolean forceBlankOption(Scope scope) {
		return NativeTypeConversion.stringToBoolean(getAttributeValue("forceBlank", scope), false);
	}
	
	protected boolean forceSelectBlankOption(Scope scope) {
		// The blank option is selected whenever no project is explicitly selected.
		return getSelectedProject(scope) == null;
	}
	
	protected String getBlankValue(Scope scope, ValueType valueType) {

		String ret = getAttributeValue(ATTR_BLANK_VALUE, scope);
		if (ret == null) {
			switch(valueType) {
			case ID:
				// Id values use "-1" as the blank, since a project id is numeric; all other value
				// types use "".
				ret = "-1";
				break;
			default:
				ret = "";
				break;
			}
		}
		return ret;
	}
	
	protected String getAllValue(Scope scope, ValueType valueType, boolean allprojs) {
		String fromAttrVal = getAttributeValue(ATTR_ALL_VALUE, scope);
		if (fromAttrVal != null) {
			return fromAttrVal;
		} else if (allprojs) {
			return "";
		} else {

			switch (valueType) {
			case RS:
				// For example, with value="rs" and no allvalue, the "all projects" option carries
				// "::*".
				return "::*";
			case ID:
				return "-1";
			case SHARE_URL:
				return ProjectShareRootURL.getProjectShareRootURL(scope.getCurrentUrlGenerator());
			default:
				return "";
			}
		}
	}

	protected String getAllText(Scope scope) {
		return getAttributeValue(ATTR_ALL_NAME, scope, i18n.core("All_Projects"));
	}

	protected BiFunction<Scope, Project, String> getProjectValue(Scope scope, ValueType valueType) {

		switch (valueType) {
		case RS:
			return (s, proj) -> proj.getRapidSelectorFormat();
		case NAME:
			return (s, proj) -> proj.getName();
		case ID:
			return (s, proj) -> NativeTypeConversion.intToString(proj.getId());
		case SHARE_URL:
			return (s, proj) -> proj.getShareURL(s.getCurrentUrlGenerator());
		case CUSTOM:
			return getCustomValue(scope);
		default:
			// Every ValueType is handled above, so this branch is reached only if a new constant
			// is added without a case here.
			throw new MatchException(null, null);
		}
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {

		String name = getAttributeValue(ATTR_NAME, scope, "rs");
		
		ValueType valueType = getValueType(scope);

		String blankvalue = getBlankValue(scope, valueType);
		
		boolean forceSingle = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_FORCESINGLE, scope, null),
				false);
		boolean forceCurrent = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_FORCECURRENT, scope, null),
				false);
		boolean showAll = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_SHOWALL, scope, null), false);

		String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");
		String optionAttributes = getAttributeValue(ATTR_OPTION_ATTRIBUTES, scope, null);
		HtmlUtil.printBeginSelect(out, name, attributes);

		CJournalRequest jreq = scope.getCurrentJournalRequest();

		Project curproj = getSelectedProject(scope);

		boolean allprojs = jreq.includesAllProjects();
		
		boolean selectblank = false;
		
		String blanktext = getAttributeValue(ATTR_BLANK, scope, null);
		if(blanktext == null) {
			// no blank option
			if(forceBlankOption(scope)) {
				// The blank option gets an empty label here; it is printed only when the subclass
				// or forceBlank asks for it.
				selectblank = forceSelectBlankOption(scope);
				HtmlUtil.printOption(out, "", blankvalue, selectblank, optionAttributes);
			}
		}
		else {
			selectblank = forceSelectBlankOption(scope);
			// With blankoptional, the blank option appears only when it would be selected, so a
			// real project stays the default otherwise.
			if(NativeTypeConversion.string2boolean(getAttributeValue(ATTR_BLANK_OPTIONAL, scope, null), false)) {
				if(selectblank) {
					HtmlUtil.printOption(out, blanktext, blankvalue, true, optionAttributes);
				}
			}
			else {
				HtmlUtil.printOption(out, blanktext, blankvalue, selectblank, optionAttributes);
			}
		}

		// forcesingle suppresses the "all" and "multiple" options and falls back to the request's
		// project unless blank was selected.
		if (forceSingle) {
			if (null == curproj && !selectblank) {
				curproj = jreq.getProject();
			}
		} else if (allprojs) {
			if (showAll) {
				HtmlUtil.printOption(out, getAllText(scope), getAllValue(scope, valueType, true), true, optionAttributes);
			}
		} else {
			if (showAll) {
				HtmlUtil.printOption(out, getAllText(scope), getAllValue(scope, valueType, false),
						false, optionAttributes);
			}

			if (jreq.isSingleProject()) {

				if (curproj == null && !selectblank) {
					curproj = jreq.getOnlyProject();
				}
			} else {
				// A request spanning several projects gets a selected "Multiple Projects" option
				// with an empty value.
				HtmlUtil.printOption(out, i18n.core("Multiple_Projects"), "", true, optionAttributes);
			}
		}

		// True when there is no current project, so the forcecurrent fallback below cannot print a
		// null project.
		boolean printedCurrent = curproj == null;
		
		ProjectIterator iter = getProjectIterator(scope);
		
		ActiveStatusFilter statusFilter = getActiveStatusFilter(scope);
		if(statusFilter != null) {
			// The active filter wraps the iterator; it is applied only when the active attribute
			// is given.
			iter = statusFilter.getFilteredIterator(iter);
		}
		
		BiFunction<Scope, Project, String> proj2value = getProjectValue(scope, valueType);
 
		// A child scope is used so custom values can set the current project without changing the
		// caller's scope.
		Scope s = scope.create(this);
		
		if (iter != null) {
			while (iter.hasNext()) {
				Project cur = iter.nextProject();
				if (cur.equals(curproj)) {
					printedCurrent = true;
					HtmlUtil.printOption(out, cur.getDisplayName(), proj2value.apply(s, cur), true, optionAttributes);
				} else {
					HtmlUtil.printOption(out, cur.getDisplayName(), proj2value.apply(s, cur), false, optionAttributes);
				}
			}
		}

		// With forcecurrent, a current project absent from the list is appended at the end as a
		// selected option.
		if (!printedCurrent && forceCurrent && curproj != null) {
			HtmlUtil.printOption(out, curproj.getDisplayName(), proj2value.apply(s, curproj), true, optionAttributes);
		}
		
		HtmlUtil.printEndSelect(out);
	}

	protected ValueType getValueType(Scope scope) {
		return ValueType.fromString(getAttributeValue(ATTR_VALUE, scope), 
				ValueType.RS);
	}

	
	protected BiFunction<Scope, Project, String> getCustomValue(Scope scope) {
		Attribute customValue = getAttributeByName("customValue");
		if (customValue == null) {
			logWarning(scope, new ConfigurationException("Missing customValue= attribute"),
					"Can't generate custom value for project select");
			// A missing customValue is logged once and every option gets an empty value instead of
			// failing the page.
			return (s, p) -> "";
		}
		return (s, proj) -> {
			s.setCurrentProject(proj);
			return customValue.eval(s);
		};
	}

	protected abstract ProjectIterator getProjectIterator(Scope scope);
	
	protected ActiveStatusFilter getActiveStatusFilter(Scope scope) {
		
		String activeAttrStr = getAttributeValue(ATTR_ACTIVE, scope);
		if(activeAttrStr==null) {
			return null;
		}
		else {
			// A non-numeric active value is read as code 0.
			return ActiveStatusFilter.fromCode(NativeTypeConversion.string2int(activeAttrStr, 0));
		}
	}
}
