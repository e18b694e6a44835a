package com.bralatix.sdk.edit;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.TractionId;

import java.util.Map;

public interface NewEdit extends NewContentEntry {

	/**
	 * Returns the id of the Edit.
	 */
	public TractionId getTractionId();

	/**
	 * When false, getTarget refers to the current version at construction time rather than one
	 * exact version.
	 */
	public boolean isExact();

	/**
	 * Returns the Entry affected by the Edit. This will normally be one
	 * exact version, but note that if the edit is not exact, it will refer to
	 * the current version of the entry at the time the object was
	 * constructed.
	 */
	public Entry getTarget();

	/**
	 * The content before the edit.
	 */
	public String getContent(ContentFormat format);

	/**
	 * Returns the change description associated with the edit.
	 */
	public String getDescription();

	public void setDescription(String value);

	public boolean isCurrent();

	public boolean isCurrentPublishedWithLaterInvisibleDrafts();

	/**
	 * Implementations may refuse to change the entry class of an existing entry by throwing
	 * UnsupportedOperationException.
	 */
	@Override
	public void setEntryClass(EntryClass value) throws UnsupportedOperationException;

	public boolean hasAlteredContent();

	/**
	 * A map of the items related to this edit.
	 */
	public Map<Integer, String> getItems();
}
