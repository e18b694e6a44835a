package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.config.tag.ConfiguredElementTag;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;

/**
 * Defines the entry class currently being edited by the user,
 * if the class is being edited.
 *
 *
 *@see PersonalDraft#getEntryClass()
 */
public final class PersonalDraftEntryClass extends ConfiguredElementTag<EntryClass> {

	/**
	 * Null when there is no current personal draft, as well as when the draft has no entry class.
	 */
	@Override
	protected final EntryClass getConfiguredElement(Scope activeScope, String name) {
		final PersonalDraft current = PersonalDraftsTag.getCurrentPersonalDraft(activeScope);
		if (current == null) {
			return null;
		} else {
			return current.getEntryClass();
		}
	}

	/**
	 * Intentionally empty; only the entry class itself is exposed.
	 */
	@Override
	protected final void modifyScope(Scope activeScope,
			EntryClass configuredElement) {
		// No extra scope variables are set
	}
}
