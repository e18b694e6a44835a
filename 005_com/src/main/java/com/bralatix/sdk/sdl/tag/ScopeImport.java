/*
 * Its test has a side effect: it looks up the variable named by the map attribute and, if that
 * variable is a map, sets each key as a scope variable and returns true.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Map;

// copies every entry of the named map variable into the scope
public class ScopeImport extends BooleanScopeTag {
	public ScopeImport(Configuration config) {
		super(config);
	}


	@Override
	public boolean isTrue(Scope scope) {
		String name = getAttributeValue("map", scope);
		if (name != null) {
			try {
				// The cast checks only that the value is a Map.
				@SuppressWarnings("unchecked") Map<String,Object> map = (Map<String, Object>) scope.getVariable(name);
				if (map == null) {
					return false;
				}
				map.forEach((k,v) -> {
					scope.setVariable(k, v);
				});
				return true;
			} catch (ClassCastException c) {
				// A variable that is not a Map yields false.
				return false;
			}
		} else {
			return false;
		}
	}

}
