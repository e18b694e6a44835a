/*
 * Supplies the entry class that the base tag works with, taken from the scope's current form
 * definition.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.sdl.Scope;

public final class FormExpectedEntryClass extends EntryClassTag {
	public FormExpectedEntryClass(Configuration config) {
		super(config);
	}


	@Override
	protected final EntryClass getEntryClass(Scope s) {
		FormDefinition form = s.getCurrent(FormDefinition.class);

		// With no current form, a warning is logged and null is handed back to the base tag.
		if(form == null) {
			logMissingObjectWarning(s, FormDefinition.class);
			return null;
		}

		return form.getExpectedEntryClass(s.getContext());
	}

}
