/*
 * Exposes the status of an entry's implementor, taken from IOIPUtil.getImplementorWithStatus, as a
 * single-valued string field. Differences are found by running getValues on both the current and
 * previous entry and comparing the two value sets.
 */
package com.bralatix.cisystem.sdk.token;

import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.token.EntryField;

public final class IOStatusEntryField extends EntryField
{

	public IOStatusEntryField(final Configuration config)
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
		return createDefaultValueSetForString(getStatusName(entry));
	}

	@Override
	protected EntryField.ValueDifferences<String> getSupportedDifferences(final Entry current, final Entry previous)
	{
		return getDefaultSupportedDifferences(getValues(current), getValues(previous));
	}

	private final String getStatusName(final Entry entry)
	{
		// name() yields the enum constant's declared name, such as SKIPPED, HAS_IP or HAS_TASK.
		return IOIPUtil.getImplementorWithStatus(entry).status.name();
	}
}
