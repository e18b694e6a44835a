/*
 * Renders a select of security principal groups, preceded by an optional blank option. getGroups
 * decides which groups to fetch from a server flag, a project spec and an inactive flag, each
 * taken from a tag attribute, with the first two falling back to the tag configuration. Eval then
 * writes one option per group, using the group's id as the value and its name as the text.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.AdminServiceUtil;
import com.bralatix.sdk.util.HtmlUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class SelectGroup extends Tag {
	public static final String ATTR_NAME = "name";
	public static final String ATTR_SELECTED = "selected";
	public static final String ATTR_ATTRIBUTES = "attributes";
	public static final String ATTR_SHOW_BLANK = "showblank";
	public static final String ATTR_BLANK_VALUE = "blankvalue";
	public static final String ATTR_BLANK_TEXT = "blanktext";
	public static final String ATTR_SERVER = "server";
	public static final String ATTR_PROJECTS = "projects";
	public static final String ATTR_INACTIVE = "inactiveProjects";
	
	/**
	 * Constructor
	 *
	 * @param config the node configuration for this tag
	 */
	public SelectGroup(Configuration config) {
		super(config);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		List<Principal> groupOptions = getGroups(scope);
		
		// load attributes/properties for rendering the tag:
		
		String name = this.getAttributeValue(ATTR_NAME, scope, "group");
		String attributes = this.getAttributeValue(ATTR_ATTRIBUTES, scope, "");
		// With no selected, blankvalue or blanktext attributes, all three are empty strings, so
		// the blank option is shown and marked selected.
		String selected = this.getAttributeValue(ATTR_SELECTED, scope, "");

		//Handle blank option -- shown unless showblank is false

		boolean showBlank = NativeTypeConversion.stringToBoolean(this.getAttributeValue(ATTR_SHOW_BLANK, scope, null), true);
		String blankValue = getAttributeValue(ATTR_BLANK_VALUE, scope, "");
		String blankText = getAttributeValue(ATTR_BLANK_TEXT, scope, "");
		
		HtmlUtil.printBeginSelect(out, name, attributes);
		if (showBlank){
			HtmlUtil.printOption(out, blankText, blankValue, selected.equals(blankValue));
		}    
		//Loop through options
		for (Principal groupOption:groupOptions) {
			String val = groupOption.getId();
			HtmlUtil.printOption(out,groupOption.getName(),val,selected.equals(val));				
		}   
		HtmlUtil.printEndSelect(out);
    }    

	protected List<Principal> getGroups(Scope scope){
		boolean includeServer = NativeTypeConversion.stringToBoolean(
				this.getAttributeValue(ATTR_SERVER, scope, SimpleProperties.loadString(getConfiguration(), ATTR_SERVER)), false);
		String projectNamesSpec = this.getAttributeValue(ATTR_PROJECTS, scope, 
				SimpleProperties.loadString(getConfiguration(), ATTR_PROJECTS,""));
		// Unlike the other two settings, inactiveProjects has no configuration fallback and is
		// true when the attribute is missing.
		boolean includeInactive = NativeTypeConversion.stringToBoolean(this.getAttributeValue(ATTR_INACTIVE, scope), true);
		
		return AdminServiceUtil.getSecurityPrincipalGroups(scope.getContext(),includeServer,projectNamesSpec,includeInactive);
	}
}
