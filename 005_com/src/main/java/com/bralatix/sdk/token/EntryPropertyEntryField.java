/*
 * Supplies string entry properties unchanged, each wrapped as a simple string search value.
 */
package com.bralatix.sdk.token;

/**
 * An {@link EntryField} for string-valued entry properties.
 */
public final class EntryPropertyEntryField extends AbstractEntryPropertyEntryField<String> {

	@Override
	protected final String getSingleObject(String value) {
		return value;
	}

	@Override
	protected final Value<String> createValue(String value) {
		return createSimpleStringSearchValue(value);
	}
}
