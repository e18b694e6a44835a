/*
 * Runs the PageNameOperations loop with defaults taken from the Section in the scope variable
 * "current.Section". The type, max, slice, proj, sort and title attributes each win when present;
 * otherwise the section's value applies. eval also makes the built journal request the child
 * scope's current one. Every getter dereferences the section, so the variable must be set before
 * eval.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.Section;

import java.io.IOException;
import java.io.PrintWriter;

public class PageNameOperationsSectionTag extends PageNameOperations {
	public PageNameOperationsSectionTag(Configuration config) {
		super(config);
	}

	
	private Section section(Scope scope) {
		return (Section)scope.getVariable("current.Section");
	}
	
	public void eval(Scope scope, PrintWriter out) throws IOException {
		
		eval(scope,out,PageNames.applyStickyAttributesToJournalRequest(this, scope),true);
		
	}
	
	protected String getType(Scope scope) {
		String typeFromSection=section(scope).getType();
		// Maps the section's view type back to a type value; for example,
		// "removepagenameoperations" gives "removed", and any other section type gives "all".
		if ("addpagenameoperations".equals(typeFromSection)) {
			typeFromSection=TYPE_ADDED;
		}
		else if ("changepagenameoperations".equals(typeFromSection)) {
			typeFromSection=TYPE_RENAMED;
		}
		else if ("removepagenameoperations".equals(typeFromSection)) {
			typeFromSection=TYPE_REMOVED;
		}
		else {
			typeFromSection=TYPE_ALL;
		}
		return getAttributeValue(ATTR_TYPE,scope,typeFromSection);
	}
	
	public int getMaxAttribute(Scope scope) {
		int max = NativeTypeConversion.stringToInt(this.getAttributeValue("max",scope,null),section(scope).getMax());
		if ( max == -1 ) { max=Integer.MAX_VALUE; } // If the attribute set to the magic number -1, return max value instead
		return max;
	}
	
	public String getSlice(Scope scope) {
		// A section that covers all time defaults the slice to "all".
		return getAttributeValue("slice",scope,section(scope).getAllTime() ? "all" : null);
	}
	
	public String getProj(Scope scope) {
		return getAttributeValue("proj",scope,section(scope).getProj());
	} 
	
	public int getSort(Scope scope) {
		String str = getAttributeValue("sort",scope,null);
		return NativeTypeConversion.string2int(str,section(scope).getSort());
	} 
	
	public String getTitle(Scope scope) {
		return getAttributeValue("title",scope,section(scope).getTitle());
	}

}
