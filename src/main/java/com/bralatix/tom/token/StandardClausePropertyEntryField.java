/*
 * Supplies one configured property of the standard clause tied to an entry as a single-valued
 * string field. The constructor picks the property once from the clause_property_name setting, and
 * each value lookup applies that property's accessor to the entry's clause. Both getValues and
 * getSupportedDifferences go through getStandardClauseValue, which yields null when the entry
 * fails the required type check or has no clause.
 */
package com.bralatix.tom.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.tom.TomUtil;
import com.bralatix.tom.csvattachmentdata.StandardClause;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.function.Function;

/**
 * Provides values from a {@link StandardClause} in a standard.
 */
public final class StandardClausePropertyEntryField extends EntryField {

	public static final String PROP_NAME_CLAUSE_PROPERTY_NAME = "clause_property_name";

	private final Property prop;

	public StandardClausePropertyEntryField(Configuration config) {
		super(config);
		// The configured text is matched against the Property constants, with DISPLAY_TEXT passed
		// as the default.
		prop = ObjectsUtil.enumFromString(Property.class,
				SimpleProperties.loadString(getConfiguration(), PROP_NAME_CLAUSE_PROPERTY_NAME),
				Property.DISPLAY_TEXT/* default */);
	}

	public enum Property {

		/**
		 * GROUP reports the id of the clause's group, so it depends on getGroup returning a group.
		 */
		GROUP(c -> c.getGroup().getId()),
		ID(StandardClause::getId),
		HEADING_TEXT(StandardClause::getHeadingText),
		DISPLAY_TEXT(StandardClause::getDisplayText);

		private final Function<StandardClause, String> val;

		private Property(Function<StandardClause, String> val) {
			this.val = val;
		}

		public final String get(StandardClause clause) {
			return val.apply(clause);
		}
	}

	public final boolean supportsMultipleValues() {
		return false;
	}

	@Override
	public final ValueSet<String> getValues(Entry entry) {
		return createDefaultValueSetForString(getStandardClauseValue(entry));
	}

	protected ValueDifferences<String> getSupportedDifferences(Entry currentEntry, Entry previousEntry) {
		// Differences come from comparing the single values computed for the current and previous
		// entries.
		return getDefaultSupportedDifferences(getValues(currentEntry), getValues(previousEntry));
	}

	public final String getStandardClauseValue(Entry entry) {
		if (!matchesRequiredType(entry)) {
			return null;
		}
		StandardClause clause = TomUtil.getStandardClause(entry);
		if (clause == null) {
			return null;
		}
		return prop.get(clause);
	}
}
