/*
 * Boolean tag that is true when any attribute other than not evaluates to true, checking
 * attributes in order and stopping at the first true one.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Template;

public class OrTag extends BooleanTag {

	public OrTag(Configuration config) {
		super(config);
	}
	
	public static final boolean attrIsTrue(Attribute a, Scope context) {
		Template t = a.getValue();
		BooleanTag bt;
		// A childless BooleanTag value is asked directly; any other value is rendered and parsed,
		// with unparseable text counting as false.
		if ((t instanceof BooleanTag) && (!(bt=(BooleanTag) t).hasChildren())) {
			// a childless boolean tag is asked directly instead of rendering it
			return (bt.shouldEvaluateTrueChildren(context));
		}
		return NativeTypeConversion.string2boolean(a.eval(context), false);
	}

	@Override
	public boolean isTrue(Scope context) {
		for (Attribute a:getAttributes()) {
			if (!"not".equals(a.getName()) && attrIsTrue(a, context)) {
				return true;
			}
		}
		return false;
	}

}
