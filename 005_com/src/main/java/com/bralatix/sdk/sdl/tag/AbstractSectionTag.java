package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.Section;

/**
 * Handles setting the current section.
 */
public abstract class AbstractSectionTag extends BooleanScopeTag {
	protected AbstractSectionTag(Configuration config) {
		super(config);
	}

	
	@Override
	public final boolean isTrue(Scope s) {
		Section section = getSection(s);
		// A null section makes the tag false and leaves the current section as it was.
		if (section == null) {
			return false;
		}
		
		s.setCurrentSection(section);
		
		return true;
	}

	/**
	 * Subclasses must override this method to retrieve the section used.
	 * 
	 * @param scope
	 * 			the current scope
	 * @return
	 * 		the section to use, if null then skip sections.
	 */
	protected abstract Section getSection(Scope scope);

}
