package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/** Test if the current entry has a comment reference type, and set it as a scoped variable. */
public class EntryCommentReferenceType extends BooleanScopeTag
{
	
	public static final String VAR_CURRENT_REFERENCE_TYPE = "current.ReferenceType";
	
	public EntryCommentReferenceType(Configuration config)
	{
		super(config);
	}

	public boolean isTrue(Scope scope)
	{	
		ReferenceType refType =  null;
		Entry curEntry = scope.getCurrentEntry();
		if (curEntry != null)
		{
			refType = curEntry.getCommentReferenceType();
			if(refType != null)
			{
				// The variable is set only when a type exists, so on false any earlier value is
				// kept.
				scope.setVariable(VAR_CURRENT_REFERENCE_TYPE, refType);
			}				
		}
		
		return refType != null;
	}
}
