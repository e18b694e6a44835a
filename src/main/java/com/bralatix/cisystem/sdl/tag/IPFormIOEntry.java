/*
 * An entry tag that yields at most one entry: the target IO entry whose id IOIPUtil reads from the
 * current form properties. The inner SingleEntries subclass supplies that id, and
 * createSingleEntries hands this subclass to the base class. When no property provider is present,
 * empty properties are used so that the lookup still runs.
 */
package com.bralatix.cisystem.sdl.tag;

import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.tag.AbstractEntryTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;
import com.bralatix.sdk.util.SequencedSetUtil;

import java.util.SequencedSet;

public final class IPFormIOEntry extends AbstractEntryTag
{
	
	private final class IPFormIOEntrySingleEntries extends AbstractEntryTag.SingleEntries
	{

		public IPFormIOEntrySingleEntries(final Configuration config)
		{
			super(config);
		}

		@Override
		protected final SequencedSet<? extends TractionId> getTractionIds(final Scope scope)
		{
			// singletonOrEmptySequencedSet turns the id, or its absence, into a set of at most one
			// id.
			return SequencedSetUtil.singletonOrEmptySequencedSet(IOIPUtil.getTargetIOEntryIdFromIPFormProperties(scope.getContext(), getFormProperties(scope)));
		}
		
	}
	
	private static final GetProperty getFormProperties(final Scope scope)
	{
		final GetProperty formProps = PropertyProvider.getCurrentGetProperty(scope);
		if (formProps == null)
			return SimpleProperties.emptyGetProperty();
		return formProps;
	}

	public IPFormIOEntry(final Configuration config)
	{
		super(config);
	}

	@Override
	protected SingleEntries createSingleEntries(final Configuration config)
	{
		return new IPFormIOEntrySingleEntries(config);
	}

}
