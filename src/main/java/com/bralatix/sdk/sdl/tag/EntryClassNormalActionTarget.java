package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

/**
 * Evaluates to true if the current {@link EntryClass} is a {@link EntryClass#isNormalActionTarget() normal action target}.
 * See {@link EntryClass#isNormalActionTarget()} for more information.
 */
public final class EntryClassNormalActionTarget extends BooleanTag
{
	
	public EntryClassNormalActionTarget(Configuration config)
	{
		super(config);
	}
	
	@Override
	public final boolean isTrue(Scope scope) throws IOException
	{
		EntryClass entryClass = scope.getCurrent(EntryClass.class);
		// Evaluates to false when there is no configured element or it is not an entry class.
		if (entryClass == null)
			return false;
		return entryClass.isNormalActionTarget();
	}
	
}
