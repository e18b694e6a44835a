/*
 * Field whose values are the index entry types that claim an entry. Each type becomes a
 * configured-element value that filters by its short query type name and links to that type, while
 * the value set as a whole links to one URL covering all claiming types. A filter term is resolved
 * by query type name through the server configuration, and unknown names fall back to plain string
 * matching.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.config.ServerConfiguration;

import java.util.Set;

//not intended for client plugin extension
public final class EntryIndexEntryTypesEntryField extends EntryField
{
	public EntryIndexEntryTypesEntryField(final Configuration config)
	{
		super(config);
	}
	
	@Override
	public final ValueSet<IndexEntryType> getValues(Entry entry)
	{
		if (!matchesRequiredType(entry))
		{
			// Entries of other types get an empty set.
			return emptyValues();
		}
		final Set<IndexEntryType> types = entry.getClaimingIndexEntryTypes();
		return new SimplestObjectValueSet<IndexEntryType>(types, this::createDefaultIndexEntryTypeValue)
		{
			@Override
			public final String getNormalUrl(TractionUrlGenerator urlgen)
			{
				// The set-level URL covers every claiming type together, not a single type.
				return urlgen.indexTypes(types);
			}
		};
	}
	
	@Override
	protected ValueDifferences<IndexEntryType> getSupportedDifferences(Entry actual, Entry old)
	{
		return getDefaultSupportedDifferences(getValues(actual), getValues(old));
	}
	
	@Override
	public final SearchValue<?> getFilterSearchTermValue(Context ctx, final String filterSearchTermValueText)
	{
		final IndexEntryType type = ServerConfiguration.getInstance().getIndexEntryTypeFactory().getIndexEntryTypeByQueryTypeName(filterSearchTermValueText);
		if (type == null)
		{
			return createSimpleStringSearchValue(filterSearchTermValueText);
		}
		return createDefaultIndexEntryTypeValue(type);
	}
	
	private final SearchValue<IndexEntryType> createDefaultIndexEntryTypeValue(IndexEntryType value)
	{
		return new ConfiguredElementValue<IndexEntryType>(value)
		{
			@Override
			public final String getFilterValue()
			{
				// Filter terms for a type are expressed as its short query type name.
				return value.getShortQueryTypeName();
			}
			
			@Override
			public final String getNormalUrl(TractionUrlGenerator urlgen)
			{
				return urlgen.indexType(value);
			}
		};
	}
}
