package com.bralatix.sdk.data.tag;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.EntryClassTag;

/**
 * Returns the expected {@link EntryClass} for the current {@link FormDefinition}.
 * 
 * <p>Note that this is extracted entirely from the form definition itself,
 * rather than the currently selected or active form instance.
 * 
 * @see FormDefinition#getExpectedEntryClass(com.bralatix.sdk.Context)
 */
public final class FormExpectedEntryClass extends EntryClassTag {

	public FormExpectedEntryClass() {
		super();
	}

	@Override
	protected final EntryClass getEntryClass(Scope scope) {
		// A null result here means no class, with a warning logged when no form definition is
		// current.
		FormDefinition formDef = scope.getCurrent(FormDefinition.class);
		if (formDef == null) {
			logMissingObjectWarning(scope, FormDefinition.class);
			return null;
		}
		return formDef.getExpectedEntryClass(scope.getContext());
	}

}
