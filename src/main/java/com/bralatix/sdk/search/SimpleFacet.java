package com.bralatix.sdk.search;

import com.bralatix.sdk.i18n;

import java.util.Arrays;

import org.apache.commons.lang3.Strings;

/**
 * This provides a simple way to create {@link Facet}s.  In general, most code
 * will be happy with this implementation.  If not, you must (re-)implement the
 * <code>Facet</code> interface...
 */
public final class SimpleFacet implements Facet {
	private final String fieldName;
	private final String displayName;
	public SimpleFacet(String fieldName) {
		this(fieldName, null);
	}
	
	public SimpleFacet(String fieldName, String displayName) {
		this.fieldName = fieldName;
		this.displayName = displayName;
	}

	@Override
	public final String getFieldName() {
		return fieldName;
	}
	
	@Override
	public final String getDisplayName() {
		// With no explicit display name, the i18n key is built from the field name, and the raw
		// field name is the fallback text.
		if (displayName == null) {
			return i18n.core("extsearch_facet_" + fieldName + "_displayname", fieldName);
		}
		else {
			return displayName;
		}
	}
	
	@Override
	public final boolean equals(Object other) {
		// Equality ignores case, and hashCode folds case the same way, so "Title" and "title" are
		// equal and hash alike.
		if (other instanceof Facet otherFacet) {
			return Strings.CI.equals(fieldName, otherFacet.getFieldName());
		}
		else {
			return false;
		}
	}
	
	@Override
	public final int hashCode() {
		return fieldName == null ? 0 : Arrays.hashCode(fieldName.codePoints().map(c -> Character.toLowerCase(Character.toUpperCase(c))).toArray());
	}

	@Override
	public final String toString() {
		return "Facet[" + getDisplayName() + " (" + fieldName + ")]";
	}
}
