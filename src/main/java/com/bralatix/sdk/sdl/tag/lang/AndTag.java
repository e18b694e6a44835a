package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;

import java.util.List;

/**
 *
 * Takes a set of boolean attributes, and tests each (in order).<br>
 * If any one attribute returns false, then the result will always be false.<br>
 * If all of the attributes return true, then the result will be true.
 * 
 * 
 */
public final class AndTag extends BooleanTag {
	public AndTag(Configuration config) {
		super(config);
	}

	@Override
	public final boolean isTrue(Scope scope) {	
		List<Attribute> attributes = this.getAttributes();
		// Attributes are checked in order and evaluation stops at the first false. With no
		// attributes other than "not", the result is true.
		for (Attribute attr : attributes) {
			// eat the not attributes (handled elsewhere)
			if ("not".equals(attr.getName())) {
				continue;
			}
			if (!OrTag.attrIsTrue(attr, scope)) {
				return false;
			}
		}
		return true;
	}
}
