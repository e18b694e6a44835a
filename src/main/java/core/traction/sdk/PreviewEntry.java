package core.traction.sdk;

import com.bralatix.sdk.Entry;

import core.traction.journal.EntryInfo;
import core.traction.journal.atom.PreviewInfo;

/**
 * {@link Entry} that represents a preview of an {@link EntryInfo}.
 */
public interface PreviewEntry extends Entry {

	/**
	 * Returns the {@link EntryInfo} to which this {@link Entry}'s traction id refers.
	 */
	public EntryInfo<?, ?, ?, ?, ?, ?, ?> getEntryInfo();

	/**
	 * Returns the {@link PreviewInfo} of the traction id of this {@link Entry}'s {@link EntryInfo}.
	 */
	public default PreviewInfo getPreviewInfo() {
		// Reads the preview info from the entry info's traction id, not from this entry's own id.
		return getEntryInfo().getTractionId().getPreviewInfo();
	}
}
