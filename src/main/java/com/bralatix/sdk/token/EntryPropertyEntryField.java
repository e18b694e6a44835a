/*
 * String entry property field: each property string is passed through unchanged and wrapped as a
 * simple string search value.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;

//not intended for client plugin extension
public final class EntryPropertyEntryField extends AbstractEntryPropertyEntryField<String>
{
	public EntryPropertyEntryField(final Configuration config)
	{
		super(config);
	}
	
	@Override
	protected final String getSingleObject(String str)
	{
		return str;
	}
	
	@Override
	protected final Value<String> createValue(String value)
	{
		return createSimpleStringSearchValue(value);
	}
}
