package core.traction.sdk;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.file.AttachmentInfo;
import com.bralatix.sdk.file.FileData;

import core.traction.sdk.file.SimpleAttachmentInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * <code>PreviewEntry</code> and preview attachment bookkeeper, kept in the context's shared data.
 */
public final class PreviewTracker {

	/**
	 * Holds a tracked preview and its attachment data, keyed by the preview's traction id.
	 */
	private static final class Data {
		private final PreviewEntry previewEntry;
		private final List<FileData> attachments;
		private Data(PreviewEntry previewEntry, List<FileData> attachments) {
			this.previewEntry = previewEntry;
			this.attachments = attachments;
		}
	}

	/**
	 * Tracks the specified <code>previewEntry</code> together with its <code>attachments</code>.
	 *
	 * @param previewEntry any {@link Entry} that reports as {@link Entry#isPreview()}
	 * @param attachments the {@link FileData} for <code>previewEntry</code>
	 */
	public static final void track(PreviewEntry previewEntry, List<FileData> attachments) {
		// Null previews and non-preview entries are rejected before anything is stored in shared
		// data.
		Objects.requireNonNull(previewEntry, "preview Entry");
		if (!previewEntry.isPreview())
			throw new IllegalArgumentException(previewEntry + " is not a preview.");
		// The tracker is created in shared data on first use; a second track for the same id
		// replaces the earlier data.
		getOrCreateInstance(previewEntry.getContext()).add(previewEntry, attachments);
	}

	/**
	 * Returns the preview <code>Entry</code> associated with the specified
	 * <code>entry</code> or <code>null</code> if no such preview has been {@link #track(PreviewEntry, List) tracked}.
	 *
	 * @param entry the <code>Entry</code> whose preview you desire
	 */
	public static final PreviewEntry getEntry(Entry entry) {
		return getEntry(entry.getContext(), entry.getTractionId());
	}

	/**
	 * Returns the preview <code>Entry</code> associated with the specified
	 * <code>id</code> or <code>null</code> if no such preview has been {@link #track(PreviewEntry, List) tracked}.
	 *
	 * @param context required {@link Entry} context
	 * @param id traction id ignoring any item number
	 */
	public static final PreviewEntry getEntry(Context context, TractionId id) {
		// Lookups only read shared data and never create a tracker, so they return null until
		// something has been tracked.
		PreviewTracker tracker = getInstance(context);
		if (tracker == null) return null;
		return tracker.getEntry(id);
	}

	/**
	 * Returns {@link AttachmentInfo} for the tracked, not yet persisted attachment with the specified
	 * <code>previewAttachmentId</code>; or <code>null</code> if there is no such attachment.
	 *
	 * @param context required {@link PreviewEntry} context
	 * @param previewAttachmentId traction id of the preview attachment
	 */
	public static final AttachmentInfo getAttachmentInfo(Context context, TractionId previewAttachmentId) {
		PreviewTracker tracker = getInstance(context);
		if (tracker == null) return null;
		FileData attachmentMetadata = tracker.getTempFileData(previewAttachmentId);
		// Missing tracker, unknown entry, or no matching unpersisted attachment all give null.
		if (attachmentMetadata == null) return null;

		return new SimpleAttachmentInfo(previewAttachmentId, attachmentMetadata.getFilename());
	}

	/**
	 * Returns the {@link Attachment} instance for the specified <code>previewAttachmentId</code> from the tracked
	 * preview entry; or <code>null</code> if no such preview entry is tracked.
	 *
	 * @param context required {@link PreviewEntry} context
	 * @param previewAttachmentId traction id of the preview attachment
	 */
	public static final Attachment getAttachment(Context context, TractionId previewAttachmentId)
	throws AuthenticationException, DocumentLoadFailedException {
		PreviewTracker tracker = getInstance(context);
		if (tracker == null) return null;
		return tracker.getAttachment(previewAttachmentId);
	}

// ------------------------------------------------------------------------------------
//  Private API
//

	private static final PreviewTracker getInstance(Context context) {
		// Shared data key used by both lookup and creation; changing it in one place breaks the
		// other.
		return context.getSharedData()
			.get("__PreviewTracker", PreviewTracker.class);
	}

	private static final PreviewTracker getOrCreateInstance(Context context) {
		return context.getSharedData()
			.getOrCreateAndPut("__PreviewTracker", PreviewTracker.class, PreviewTracker::new);
	}

	private final Map<TractionId, Data> id2data = new HashMap<>();

	private final PreviewEntry getEntry(TractionId id) {
		// The item part is stripped so any item id of a tracked entry finds that entry.
		Data data = id2data.get(id.removeItem());
		if (data == null) return null;
		return data.previewEntry;
	}

	private final FileData getTempFileData(TractionId previewAttachmentId) {
		Data attachmentsData = id2data.get(previewAttachmentId.removeItem());
		if (attachmentsData == null) return null;

		// The attachment is found by number within the entry; attachments that only reference
		// persisted files are skipped.
		int previewAttachmentNumber = previewAttachmentId.getId();
		return attachmentsData.attachments.stream().
			filter(metadata -> previewAttachmentNumber == metadata.getNumber()).
			filter(metadata -> !metadata.isReferenceToPersistedFile()).
			findAny().
			orElse(null);
	}

	private final Attachment getAttachment(TractionId previewAttachmentId)
	throws AuthenticationException, DocumentLoadFailedException {
		Data data = id2data.get(previewAttachmentId.removeItem());
		if (data == null) return null;

		return data.previewEntry.getAttachment(previewAttachmentId);
	}

	private final void add(PreviewEntry previewEntry, List<FileData> attachments) {
		// Keyed by the full id as given; lookups strip the item, so a preview tracked with an item
		// part would not be found.
		id2data.put(previewEntry.getTractionId(), new Data(previewEntry, attachments));
	}
}
