/*
 * Extends a mail entry with the set of entries to send, entries excluded from related content, and
 * switches for including labels, related content and a metadata header.
 */
package com.bralatix.sdk.edit;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;

import java.util.Set;

public interface NewMailOutEntry extends NewMailEntry {
	public Set<TractionId> getEntriesToSend();
	public Set<TractionId> getEntriesToExcludeFromRelatedContent();
	public boolean willLogUserSuppliedMessage();
	public boolean getIncludeLabels();
	public void setIncludeLabels(boolean value);
	public boolean getIncludeRelated();
	public void setIncludeRelated(boolean value);
	/**
	 * Uses Entry.MetadataDisplayVolume, the same type that NewContentEntry.setHeaderVolume takes.
	 */
	public Entry.MetadataDisplayVolume getIncludeMetadataHeaderVolume();
	public void setIncludeMetadataHeaderVolume(Entry.MetadataDisplayVolume value);

    public String getEmailContentPreview();
}
