/*
 * Exposes the entry class of the PersonalDraft that is current on the scope through the
 * configured-element tag base, which receives it from getConfiguredElement. modifyScope is
 * deliberately left empty, so the tag places nothing new on the scope.
 */
package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.config.tag.ConfiguredElementTag;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;

/**
 * Expose the {@link EntryClass} for the currently scoped {@link PersonalDraft}. 
 */
public final class PersonalDraftEntryClass extends ConfiguredElementTag<EntryClass>
{	
    //=================================================================================================================
    public PersonalDraftEntryClass(Configuration config)
    {
    	super(config);
    }
    
    //=================================================================================================================
	@Override protected final EntryClass getConfiguredElement(Scope scope, String attribute)
	{
		PersonalDraft draft = scope.getCurrent(PersonalDraft.class);
		// With no draft in scope, null is returned, and no warning is logged, unlike the
		// recipients tag; the attribute argument is not used.
		if (draft == null)
			return null;
		
		return draft.getEntryClass();
	}

    //=================================================================================================================
	@Override protected final void modifyScope(Scope scope, EntryClass element)
	{
		//this tag does not scope anything itself
	}
}
