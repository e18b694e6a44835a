/*
 * Copies each entry of a map variable, named by the map attribute, into scope variables, and is
 * true when such a map was found.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.util.Map;
import java.util.Objects;

public class ScopeImport extends BooleanScopeTag {
	
	public ScopeImport(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean isTrue(Scope context) {
		Map<?,?> map = getMap(context);
		if (map == null)
		{
			return false;
		}
		try {
			// Keys become strings through toString, and null keys stay null. A ClassCastException
			// is logged, entries copied before it stay set, and the result is still true.
			map.forEach((key,val) -> context.setVariable(Objects.toString(key,null), val));
		}
		catch (ClassCastException cce)
		{
			Debug.logWarning(Debug.sdl, cce, "Did the map contain keys or values of the wrong types? "+map);
		}
		return (true);
	}
	
	protected Map<?,?> getMap(Scope context)
	{
		String mapVariableName = getAttributeValue("map", context);
		// A missing map attribute yields null, so isTrue returns false and nothing is imported.
		if (mapVariableName == null) { return null; }
		return (context.getVariable(mapVariableName, Map.class));
	}

}
