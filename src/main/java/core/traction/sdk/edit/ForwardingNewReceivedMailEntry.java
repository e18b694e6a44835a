package core.traction.sdk.edit;

import com.bralatix.sdk.edit.NewReceivedMailEntry;

import java.util.Date;
import java.util.List;

import javax.mail.Header;

/**
 * {@code ForwardingNewReceivedMailEntry} is a forwarding decorator for {@link NewReceivedMailEntry} parameterized in read/write mode. Subclasses need only to implement {@link #delegate()} to get access + write-safety to the given {@link NewReceivedMailEntry}.
 * <p>
 * Forwarding decorator is a design pattern which makes it easier to overide a subclass of behaviour.
 */
public abstract class ForwardingNewReceivedMailEntry extends ForwardingNewEntry implements NewReceivedMailEntry {

	/** Creates a read-only instance. */
	public static NewReceivedMailEntry createReadOnlyInstance(NewReceivedMailEntry newMailEntry) {
		// Read-only view of a received mail entry; the guarded setters in the parent classes throw
		// UnsupportedOperationException.
		return new ForwardingNewReceivedMailEntry(true) {
			@Override
			protected final NewReceivedMailEntry delegate() {
				return newMailEntry;
			}
		};
	}

	public ForwardingNewReceivedMailEntry(boolean readOnly) { super(readOnly); }

	@Override
	protected abstract NewReceivedMailEntry delegate();

	/**
	 * The header methods are final and do not call checkReadWriteX, so header changes reach the
	 * delegate even in read-only mode.
	 */
	@Override
	public final void addEmailHeader(String headerLine) {
		delegate().addEmailHeader(headerLine);
	}

	@Override
	public final void setEmailHeader(String headerLine) {
		delegate().setEmailHeader(headerLine);
	}

	@Override
	public final String getEmailHeader(String name) {
		return delegate().getEmailHeader(name);
	}

	@Override
	public final List<Header> getEmailHeaders() {
		return delegate().getEmailHeaders();
	}

	@Override
	public final String getMessageID() {
		return delegate().getMessageID();
	}

	/**
	 * Also forwarded without the read-only check.
	 */
	@Override
	public void setRequestedPostDate(Date date) {
		delegate().setRequestedPostDate(date);
	}
}
