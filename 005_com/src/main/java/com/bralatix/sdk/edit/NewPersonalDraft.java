/*
 * Read-only view of a stored personal draft: its id, display title, autosave flag and type,
 * temporary file paths, and saved form properties and values.
 */
package com.bralatix.sdk.edit;

import java.util.List;
import java.util.Map;

@SuppressWarnings("javadoc")
public interface NewPersonalDraft {

	public String getID();

	public String getDisplayTitle();

	public boolean isAutoSave();

	public PersonalDraftType getType();

	public List<String> getTempFilePaths();

	public Map<String, String> getFormProperties();

	public Map<String, String> getFormValues();

}
