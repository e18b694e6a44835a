package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.util.List;

/**
 * Attribute based comparison
 */
public class AttributeCompareProvider implements CompareProvider {
	
	private static final String A = "a";
	private static final String B = "b";

	/**
	 * An explicit "a" attribute wins, even when empty, over the positional car attribute. Null
	 * means neither is present.
	 */
	@Override
	public String getA(Tag tag, Scope scope) {
		// first, use the "a" attribute
		String attrAValue = tag.getAttributeValue(A, scope);
		if (attrAValue != null) {
			return attrAValue;
		}
		// if not found, we look for the car attribute
		Attribute car = tag.getCarAttribute();
		if (car != null) {
			return car.eval(scope);
		}
		return null;
	}

	@Override
	public List<Attribute> getB(Tag tag, Scope scope) {
		// first, find all the "b" attributes
		List<Attribute> b = tag.getAttributesByName(B);
		// if none are found, check the "cdr" attributes
		if (b.isEmpty()) {
			return tag.getCdrAttributes();
		}
		return b;
	}

}
