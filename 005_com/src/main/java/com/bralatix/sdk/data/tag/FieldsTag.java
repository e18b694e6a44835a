/*
 * Loops over the fields of the current FormDefinition that are named in the "names" attribute,
 * letting each field adjust the loop scope.
 */
package com.bralatix.sdk.data.tag;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

import java.util.List;
import java.util.Objects;

public class FieldsTag extends SimpleIteratorLoopTag<Field> {

	protected static final String ATTR_NAMES = "names";
	
	public FieldsTag() {
		super();
	}

	@Override
	protected void modifyScope(Scope scope, Iterable<? extends Field> values, Field current, int loopCounter) {
		current.modifyScope(scope);
	}
	
	@Override
	protected Iterable<Field> getValues(Scope scope, Scope leafScope) {
		FormDefinition formDef = scope.getCurrent(FormDefinition.class);
		if (formDef == null) {
			// Without a form, the loop gets an empty list and so runs zero times.
			logMissingObjectWarning(scope, FormDefinition.class);
			return ImmutableList.of();
		}
		final List<String> names = SimpleProperties.loadList(getAttributesAsGetProperty(scope), ATTR_NAMES);
		// Each call to iterator() streams the names list afresh, so the result can be iterated
		// repeatedly. Order follows the list, a repeated name yields the field twice, and unknown
		// names are silently dropped.
		return () -> names.stream().map(formDef::getField).filter(Objects::nonNull).iterator();
	}

}
