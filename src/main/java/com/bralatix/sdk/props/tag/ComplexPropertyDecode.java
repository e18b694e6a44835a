/*
 * Decodes a serialized list of generic complex properties taken from the serialization attribute
 * and hands it to the foreach base class as its loop source; the decoded list can also be
 * published as a global variable before looping starts.
 */
package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GenericComplexProperty;
import com.bralatix.sdk.sdl.ForeachData;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;

import java.util.List;

/**
 * This class extends {@code SimpleAbstractForeach} providing functionality to decode a {@code ComplexPropertyList}
 * serialization.
 *
 */
public class ComplexPropertyDecode extends SimpleAbstractForeach<GenericComplexProperty> {

	public static final String ATTR_SERIALIZATION = "serialization";
	public static final String ATTR_GLOBAL = "global";

	public ComplexPropertyDecode(Configuration config) {
		super(config);
	}

	@Override
	public final List<GenericComplexProperty> getSource(Scope scope) {
		// A missing attribute falls back to an empty string rather than null.
		String serialization = getAttributeValue(ATTR_SERIALIZATION, scope, "");
		return ComplexPropertyList.getListFromSerialization(serialization, GenericComplexProperty.class);
	}

	@Override
	protected final void onBeforeLoop(Scope scope, ForeachData<Iterable<GenericComplexProperty>, GenericComplexProperty> data) {
		// Without a global attribute nothing is published; otherwise the whole decoded source is
		// stored under that name.
		String global = getAttributeValue(ATTR_GLOBAL, scope, null);
		if (global != null) {
			scope.setGlobalVariable(global, data.getSource());
		}
	}
}
