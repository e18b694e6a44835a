/*
 * Exposes an entry's net annual savings, already formatted as text by
 * IOIPUtil.getIPNetAnnualSavingsFormatted, as a single-valued string field. Change detection
 * builds the value sets of the current and previous entries and compares them with the base
 * class's default logic.
 */
package com.bralatix.cisystem.sdk.token;

import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.token.EntryField;

public final class IPNetAnnualSavingsEntryField extends EntryField
{

	public IPNetAnnualSavingsEntryField(Configuration config)
	{
		super(config);
	}

	@Override
	public final boolean supportsMultipleValues()
	{
		return false;
	}

	@Override
	public final EntryField.ValueSet<String> getValues(final Entry entry)
	{
		// The value is recomputed from the entry on every call; nothing is cached.
		return createDefaultValueSetForString(getFormattedSavingsValue(entry));
	}

	
	@Override
	protected EntryField.ValueDifferences<String> getSupportedDifferences(final Entry current, final Entry previous)
	{
		return getDefaultSupportedDifferences(getValues(current), getValues(previous));
	}
	
	
	private final String getFormattedSavingsValue(final Entry entry)
	{
		return IOIPUtil.getIPNetAnnualSavingsFormatted(entry);
	}
}
