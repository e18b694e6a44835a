/*
 * Evaluates an OR over the tag's attributes. isTrue walks them in order and returns true at the
 * first attribute not named "not" that attrIsTrue judges true. attrIsTrue evaluates a childless
 * BooleanTag value directly, and otherwise converts the attribute's evaluated text to a boolean,
 * with false as the default.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Template;

import java.io.IOException;

public class OrTag extends BooleanTag {
	public OrTag(Configuration config) {
		super(config);
	}

	
	public boolean isTrue(Scope scope) throws IOException {
		
		boolean ret=false;
		
		// attributes named "not" are skipped; true as soon as one other attribute is true
		Attribute[] attrs=this.getAttributes().toArray(new Attribute[0]);
		
		for (int i=0; i < attrs.length; i++) {
			
			if (! "not".equals(attrs[i].getName())) {
				if (attrIsTrue(attrs[i],scope)) {
					ret=true;
					break;
				}
			}
			
		}
		
		return ret;
		
	}
	
	public final static boolean attrIsTrue(Attribute attr, Scope scope) throws IOException {
		boolean ret=false;
		
		Template template=attr.getValue();
		
		BooleanTag bool=null;
		// Only a BooleanTag value with no children is evaluated as a boolean; a BooleanTag with
		// children falls through to text evaluation.
		if (template instanceof BooleanTag && ! (bool=(BooleanTag)template).hasChildren() ) {
			ret=bool.evalTrue(scope);
		}
		else {
			ret=NativeTypeConversion.string2boolean(attr.eval(scope),false);
		}
		
		return ret;
	}

}
