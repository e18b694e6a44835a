/*
 * Supplies a foreach tag with a list of read-only file properties. getSource prefers a list
 * already stored under the global-name attribute; otherwise it decodes the serialization attribute
 * into file data, optionally renumbers it, and wraps each item as a read-only property.
 * onBeforeLoop then stores the chosen source under that global name, so a later tag using the same
 * name reuses the list instead of decoding again.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.ForeachData;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class AttachmentsDecode extends SimpleAbstractForeach<GetProperty> {

	public static final String ATTR_SERIALIZATION = "serialization";
	public static final String ATTR_GLOBAL = "global";
	public static final String ATTR_RENUMBER = "renumber";

	@Override
	public final Iterable<GetProperty> getSource(Scope scope) {
		String globalVariableName = getAttributeValue(ATTR_GLOBAL, scope);
		// A blank or absent global name skips the lookup and always decodes.
		if (StringUtils.isNotBlank(globalVariableName)) {
			@SuppressWarnings("unchecked")
			final List<GetProperty> fromGlobal = scope.getGlobalVariable(
					globalVariableName, List.class);
			if (fromGlobal != null) {
				return fromGlobal;
			}
		}

		return getListFromSerialization(scope);
	}

	@Override
	protected final void onBeforeLoop(Scope scope,
			ForeachData<Iterable<GetProperty>, GetProperty> data) {
		String globalVariableName = getAttributeValue(ATTR_GLOBAL, scope);
		if (StringUtils.isNotBlank(globalVariableName)) {
			// The source list is published under the global name, so later tags can read it.
			scope.setGlobalVariable(globalVariableName, data.getSource());
		}
	}

	private final List<GetProperty> getListFromSerialization(Scope scope) {
		String serialization = getAttributeValue(ATTR_SERIALIZATION, scope, "");

		List<FileData> decoded = ComplexPropertyList
				.getListFromSerialization(serialization, FileData.class);

		// Renumbering happens only when the attribute converts to true, and an absent value counts
		// as false; for example, three decoded files get numbers 1, 2 and 3 in list order.
		if (NativeTypeConversion.string2boolean(
				getAttributeValue(ATTR_RENUMBER, scope), false)) {
			int i = 1;
			for (FileData cur : decoded) {
				cur.setNumber(i);
				i++;
			}
		}

		final ImmutableList.Builder<GetProperty> builder = ImmutableList
				.builder();
		decoded.stream().map(fd -> fd.asGetPutProperty(scope.getContext()).toReadOnly())
		.forEach(builder::add);
		return builder.build();
	}

}
