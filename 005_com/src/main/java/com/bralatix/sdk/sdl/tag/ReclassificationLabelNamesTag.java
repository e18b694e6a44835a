/*
 * Supplies label names from the currently scoped Reference by casting it to a Reclassification and
 * delegating to the subclass's two-argument getLabelNames.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Reclassification;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collection;

/**
 * Base class for obtaining the {@link LabelName}'s of {@link Reclassification}s.
 */
public abstract class ReclassificationLabelNamesTag extends LabelNameCollectionTag
{
	protected ReclassificationLabelNamesTag(Configuration config)
	{
		super(config);
	}

	@Override
	protected final Collection< ? extends LabelName > getLabelNames( Scope scope )
	{
		Reference ref = scope.getCurrentReference();
		// A missing reference logs a warning and yields null.
		if( ref == null )
		{
			logMissingObjectWarning( scope, Reference.class );
			return null;
		}
		else
		{
			try
			{
				// A reference of another type throws ClassCastException here; the catch logs it
				// and returns an empty immutable list rather than null.
				return getLabelNames( scope, ( Reclassification ) ref );
			}
			catch( ClassCastException e )
			{
				logWarning( scope,
				            e,
				            "Currently scoped Reference " + ref + " is not a Reclassification" );
				return ImmutableList.of();
			}
		}
	}

	/**
	 * Retrieves the label names of the scoped {@link Reclassification}.
	 */
	protected abstract Collection< ? extends LabelName > getLabelNames( Scope scope,
	                                                                    Reclassification recat );
}
