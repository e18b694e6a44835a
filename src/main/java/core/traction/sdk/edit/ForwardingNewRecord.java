package core.traction.sdk.edit;

import com.google.common.collect.ForwardingObject;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalOperation;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewRecord;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.live.Operation;
import com.bralatix.sdk.live.Target;

import java.util.Date;

/**
 * {@code ForwardingNewRecord} is a forwarding decorator for {@link NewRecord} parameterized in read/write mode. Subclasses need only to implement {@link #delegate()} to get access + write-safety to the given {@link NewRecord}.
 * <p>
 * Forwarding decorator is a design pattern which makes it easier to overide a subclass of behaviour.
 * <p>
 * This class does not implement any decision about equality.
 */
public abstract class ForwardingNewRecord extends ForwardingObject implements NewRecord {
	/**
	 * Set once in the constructor; true makes every checkReadWriteX call throw.
	 */
	private final boolean readOnly;

	public ForwardingNewRecord(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * Call this before forwarding any mutating call, so that a read-only wrapper fails before the
	 * delegate changes.
	 */
	protected final void checkReadWriteX() throws UnsupportedOperationException {
		if (readOnly) {
			throw new UnsupportedOperationException("read-only");
		}
	}

	/**
	 * Returns true when the wrapper is read-only, for callers that test the mode instead of
	 * catching the exception.
	 */
	protected final boolean checkReadWriteQ() {
		return readOnly;
	}

	@Override
	protected abstract NewRecord delegate();

	@Override
	public Context getContext() {
		return delegate().getContext();
	}

	@Override
	public TractionId getResult() {
		return delegate().getResult();
	}

	/**
	 * Forwarded with the read-only guard, like cancel in ForwardingNewContentEntry.
	 */
	@Override
	public void setCancelled(final boolean cancelled) {
		checkReadWriteX();
		delegate().setCancelled(cancelled);
	}

	/**
	 * Submitting is refused in read-only mode before the delegate is called, so no submission
	 * starts.
	 */
	@Override
	public TractionId submit() throws SubmitException {
		checkReadWriteX(); return delegate().submit();
	}

	@Override
	public JournalOperation.SubmissionStatus getSubmissionStatus() {
		return delegate().getSubmissionStatus();
	}

	@Override
	public TractionId getNewRecordId() {
		return delegate().getNewRecordId();
	}

	@Override
	public Date getNewRecordDate() {
		return delegate().getNewRecordDate();
	}

	@Override
	public Target getActivityTarget() {
		return delegate().getActivityTarget();
	}

	@Override
	public Operation getActivityOperation() {
		return delegate().getActivityOperation();
	}
}
