/*
 * Resolves a named Field from the scope's current FormDefinition and lets that field adjust the
 * scope.
 */
package com.bralatix.sdk.data.tag;

import com.bralatix.sdk.config.tag.ConfiguredElementTag;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.sdl.Scope;

import org.apache.commons.lang3.StringUtils;

public class FieldTag extends ConfiguredElementTag<Field> {

	@Override
	protected final Field getConfiguredElement(Scope scope, String elemName) {
		// A blank or null name gives null at once, so no form lookup or missing-form warning
		// happens.
		return StringUtils.isBlank(elemName) ? null : getField(scope, elemName);
	}

	@Override
	protected final void modifyScope(Scope scope, Field field) {
		// Null means no field was found, so the scope is left unchanged.
		if (field != null) {
			field.modifyScope(scope);
		}
	}

	protected Field getField(Scope scope, String fieldName) {
		FormDefinition formDef = scope.getCurrent(FormDefinition.class);
		if (formDef == null) {
			logMissingObjectWarning(scope, FormDefinition.class);
			return null;
		}
		// Only reached when a form is present; an unknown name still yields whatever getField
		// returns.
		return formDef.getField(fieldName);
	}
}
