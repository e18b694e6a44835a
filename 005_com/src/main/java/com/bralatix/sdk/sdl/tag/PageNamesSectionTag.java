/*
 * Runs the PageNames loop with defaults taken from the Section in the scope variable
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

public class PageNamesSectionTag extends PageNames {
	public PageNamesSectionTag(Configuration config) {
		super(config);
	}

	
	private Section section(Scope scope) {
		return (Section)scope.getVariable("current.Section");
	}
	
	public void eval(Scope scope, PrintWriter out) throws IOException {
		
		eval(scope,out,applyStickyAttributesToJournalRequest(this, scope),true);
		
	}
	
	protected String getType(Scope scope) {
		String typeFromSection=section(scope).getType();
		// Maps the section's view type back to a type value; for example, "orphanedpagenames"
		// gives "orphaned", and any other section type gives "all".
		if ("assignedpagenames".equals(typeFromSection)) {
			typeFromSection=TYPE_ASSIGNED;
		}
		else if ("unassignedpagenames".equals(typeFromSection)) {
			typeFromSection=TYPE_UNASSIGNED;
		}
		else if ("orphanedpagenames".equals(typeFromSection)) {
			typeFromSection=TYPE_ORPHANED;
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
	
	/**
	 * A section that covers all time defaults the slice to "all", which
	 * applyStickyAttributesToJournalRequest turns into a new focus range.
	 */
	public String getSlice(Scope scope) {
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
