/*
 * Foreach tag whose items are decoded from the serialization attribute into a list of
 * GenericComplexProperty objects; when the global attribute names a variable, the same list is
 * also stored as a global variable under that name.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GenericComplexProperty;
import com.bralatix.sdk.sdl.Scope;

import java.util.List;

public class ComplexPropertyDecode extends Foreach {
	public ComplexPropertyDecode(Configuration config)
	{
		super(config);
	}

	public static final String ATTR_SERIALIZATION = "serialization";
	public static final String ATTR_GLOBAL = "global";

	@Override
	public Object getList(Scope scope) {
		// A missing serialization attribute becomes the empty string rather than null.
		String serialization = getAttributeValue(ATTR_SERIALIZATION, scope, "");
		String global = getAttributeValue(ATTR_GLOBAL, scope, null);
		List<GenericComplexProperty> list = ComplexPropertyList.getListFromSerialization(serialization,GenericComplexProperty.class,"GenericComplexProperty");
		if (global != null)
		{
			scope.setGlobalVariable(global, list);
		}
		return list;
	}
	

}
