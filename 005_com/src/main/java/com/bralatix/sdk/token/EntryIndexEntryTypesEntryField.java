/*
 * Lists the index entry types that claim an entry as a multi-valued field, and turns a filter term
 * that names a query type into that type's value.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.config.ServerConfiguration;

import java.io.PrintWriter;
import java.util.Set;

public final class EntryIndexEntryTypesEntryField extends EntryField {

	@Override
	public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
		return false;
	}

	@Override
	public final ValueSet<IndexEntryType> getValues(Entry entry) {
		if (!matchesRequiredType(entry)) {
			return emptyValues();
		}
		Set<IndexEntryType> types = entry.getClaimingIndexEntryTypes();
		// The set-level normal URL covers all the claiming types together, while each single value
		// links to its own type.
		return new SimplestObjectValueSet<IndexEntryType, Value<IndexEntryType>>(types, this::createDefaultIndexEntryTypeValue) {
			@Override
			public final String getNormalUrl(TractionUrlGenerator urlgen) {
				return urlgen.indexTypes(types);
			}
		};
	}

	@Override
	@SuppressWarnings("unchecked")
	protected ValueDifferences<IndexEntryType> getSupportedDifferences(Entry current, Entry previous) {
		return getDefaultSupportedDifferences(getValues(current), getValues(previous));
	}

	@Override
	public final SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValueText) {
		// Unknown names fall back to a plain string search, so the term is still matched as text.
		IndexEntryType type = ServerConfiguration.getInstance().getIndexEntryTypeFactory().getIndexEntryTypeByQueryTypeName(filterSearchTermValueText);
		if (type == null) {
			return createSimpleStringSearchValue(filterSearchTermValueText);
		} else {
			return createDefaultIndexEntryTypeValue(type);
		}
	}

	private final SearchValue<IndexEntryType> createDefaultIndexEntryTypeValue(IndexEntryType type) {
		return new ConfiguredElementValue<IndexEntryType>(type) {
			@Override
			public final String getFilterValue() {
				return this.value.getShortQueryTypeName();
			}

			@Override
			public final String getNormalUrl(TractionUrlGenerator urlgen) {
				return urlgen.indexType(this.value);
			}
		};
	}
}
