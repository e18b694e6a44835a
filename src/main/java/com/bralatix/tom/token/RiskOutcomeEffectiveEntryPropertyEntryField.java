/*
 * Reports a risk entry's outcome by delegating to two other entry fields looked up by name,
 * preferring the adjusted outcome and falling back to the raw one. The field factory is consulted
 * on every call, so no delegate is held between calls.
 */
package com.bralatix.tom.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.config.EntryFieldFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.token.EntryField;

public final class RiskOutcomeEffectiveEntryPropertyEntryField extends EntryField {
	private static final EntryFieldFactory entryFields() {
		return ServerConfiguration.getInstance().getEntryFieldFactory();
	}
	private static final EntryField raw() {
		return entryFields().getEntryField("tom_risk_outcome_raw");
	}
	private static final EntryField adjusted() {
		return entryFields().getEntryField("tom_risk_outcome_adjusted");
		
	}
	
	public RiskOutcomeEffectiveEntryPropertyEntryField(Configuration config) {
		super(config);
	}

	/**
	 * This field only provides a single value.
	 */
	@Override
	public final boolean supportsMultipleValues() {
		return false;
	}

	/**
	 * Adjusted outcome values take precedence; raw values are used only when the adjusted field
	 * reports nothing for the entry.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final ValueSet<String> getValues(Entry entry) {
		// The unchecked cast assumes both delegate fields yield string values.
		ValueSet<String> adjusted = (ValueSet<String>) adjusted().getValues(entry);
		if(adjusted.isEmpty()) {
			return (ValueSet<String>) raw().getValues(entry);
		}
		return adjusted;
	}
	
	@Override
	protected ValueDifferences<String> getSupportedDifferences(Entry current, Entry previous) {
		// Comparing the combined values means a change from raw "B2" with no adjusted value to
		// adjusted "A1" shows as one difference.
		return getDefaultSupportedDifferences(this.getValues(current), this.getValues(previous));
	}

}
