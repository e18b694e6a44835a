/*
 * A boolean tag that compares one EntryField between an entry's current and previous versions. The
 * field is chosen by the "name" attribute through the server's EntryField factory or, when that
 * attribute is blank, taken from the scope. When the values differ, the field's per-value
 * differences are also published on the scope for nested content.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.Difference;

import org.apache.commons.lang3.StringUtils;

/**
 * Determines a difference for a field of an entry's current version and
 * previous version.
 */
public final class EntryDiffsField extends EntryDiffsTag {
	@Override
	protected final Difference getDifference(final Scope scope, final Entry current, final Entry previous) {
		// A null field means a warning was already logged, and the tag evaluates to false.
		final EntryField entryField = getEntryField(scope);
		if (entryField == null)
			return null;
		// The field adjusts the scope for the current entry before the difference is computed.
		entryField.modifyScope(scope, current);
		final Difference diff = entryField.getDifference(current, previous, getSdlTagDateFormatter(scope), getAttributesAsGetProperty(scope));
		// Value differences are looked up only when a difference exists and is not the same, so
		// unchanged fields leave the scope untouched.
		if (diff != null && !diff.isSame()) {
			final EntryField.ValueDifferences<?> valueDiffs = entryField.getDifferences(current, previous);
			if (valueDiffs != null) {
				scope.setCurrent(EntryField.ValueDifferences.class, valueDiffs);
			}
		}
		return diff;
	}

	/**
	 * A blank or missing "name" means the field comes from an enclosing context; a named field
	 * that the factory cannot supply is logged as a configuration problem.
	 */
	private final EntryField getEntryField(final Scope scope) {
		final String fieldName = getAttributeValue("name", scope);
		if (StringUtils.isBlank(fieldName)) {
			final EntryField entryField = scope.getCurrent(EntryField.class);
			if (entryField == null) {
				logMissingObjectWarning(scope, EntryField.class);
				return null;
			}
			return entryField;
		} else {
			final EntryField entryField = ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(fieldName);
			if (entryField == null) {
				logWarning(scope, new ConfigurationException("The EntryField '" + fieldName + "' could not be loaded."),
					"No EntryField diff will be generated");
				return null;
			}
			return entryField;
		}
	}
}
