package core.traction.sdk.edit;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;

import java.util.Map;

/**
 * {@code ForwardingNewEdit} is a forwarding decorator for {@link NewEdit} parameterized in read/write mode. Subclasses need only to implement {@link #delegate()} to get access + write-safety to the given {@link NewEdit}.
 * <p>
 * Forwarding decorator is a design pattern which makes it easier to overide a subclass of behaviour.
 */
public abstract class ForwardingNewEdit extends ForwardingNewContentEntry implements NewEdit {

	/** Creates a read-only instance. */
	public static final NewEdit createReadOnlyInstance(NewEdit newEdit) {
		// The anonymous subclass keeps the given edit as its delegate and is read-only, so every
		// setter, cancel, saveDraft and submit throws UnsupportedOperationException.
		return new ForwardingNewEdit(true) {
			@Override protected final NewEdit delegate() {
				return newEdit;
			}
		};
	}

	public ForwardingNewEdit(boolean readOnly) { super(readOnly); }

	@Override
	protected abstract NewEdit delegate();

	@Override
	public TractionId getTractionId() {
		return delegate().getTractionId();
	}

	@Override
	public Entry getTarget() {
		return delegate().getTarget();
	}

	@Override public boolean isExact() {
		return delegate().isExact();
	}

	@Override public String getContent(NewContentEntry.ContentFormat format) {
		return delegate().getContent(format);
	}

	@Override public String getDescription() {
		return delegate().getDescription();
	}

	/**
	 * The description is the one mutator that NewEdit adds, and it carries the same read-only
	 * guard.
	 */
	@Override public void setDescription(String desc) {
		checkReadWriteX(); delegate().setDescription(desc);
	}

	@Override public boolean isCurrent() {
		return delegate().isCurrent();
	}

	@Override public boolean isCurrentPublishedWithLaterInvisibleDrafts() {
		return delegate().isCurrentPublishedWithLaterInvisibleDrafts();
	}

	@Override public boolean hasAlteredContent() {
		return delegate().hasAlteredContent();
	}

	/**
	 * The item map comes from the delegate as is, so changes made to it are not checked for
	 * read-only mode.
	 */
	@Override
	public Map<Integer, String> getItems() { return delegate().getItems(); }
}
