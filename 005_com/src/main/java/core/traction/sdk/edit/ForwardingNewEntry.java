package core.traction.sdk.edit;

import com.bralatix.sdk.Item;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.file.TempFile;

import java.util.List;

/**
 * {@code ForwardingNewEntry} is a forwarding decorator for {@link NewEntry} parameterized in read/write mode. Subclasses need only to implement {@link #delegate()} to get access + write-safety to the given {@link NewEntry}.
 * <p>
 * Forwarding decorator is a design pattern which makes it easier to overide a subclass of behaviour.
 */
public abstract class ForwardingNewEntry extends ForwardingNewContentEntry implements NewEntry {

	/** Creates a read-only instance. */
	public static NewEntry createReadOnlyInstance(NewEntry newEntry) {
		// Returns a read-only view: guarded mutators inherited from ForwardingNewContentEntry
		// throw, while reads pass through to the given entry.
		return new ForwardingNewEntry(true) {
			@Override
			protected final NewEntry delegate() {
				return newEntry;
			}
		};
	}

	public ForwardingNewEntry(boolean readOnly) { super(readOnly); }

	@Override
	protected abstract NewEntry delegate();

	@Override
	public boolean hasCommentTarget() {
		return delegate().hasCommentTarget();
	}

	@Override
	public TractionId getCommentTargetId() {
		return delegate().getCommentTargetId();
	}

	@Override
	public Item getCommentTarget() {
		return delegate().getCommentTarget();
	}

	/**
	 * No read-only check here, so this call reaches the delegate even on read-only wrappers.
	 */
	@Override
	public void setNewAttachments(List<? extends TempFile> attachments) {
		delegate().setNewAttachments(attachments);
	}
}
