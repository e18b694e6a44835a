package core.traction.sdk.admin;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalOperation;
import com.bralatix.sdk.admin.AdminOperation;
import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.props.ForwardingPropStore;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.util.OperationRegistration;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import tsi.sdk.Context_;

/**
 * Change settings for an named atom (space or user group).
 * In here, "named atom" means either a space or a user group.
 * <p>
 * <b>If you call {@link #submit} and get an exception, this means that the
 * operation was not successful. Attempting to modify an operation after
 * calling submit or cancel on it will result in an IllegalStateException.</b>
 * </p>
 * @param <S> the type of the property store the changes are committed to
 */
public abstract class NamedAtomSettingsChange<S extends PropStore>
	implements AdminOperation<Boolean, SettingsChangeException> {

	/**
	 * Outcome of a submit or cancel. The owning operation holds exactly one once it is no longer
	 * waiting, and every later call asks it what to do.
	 */
	private static abstract class Result {
		public abstract boolean operationCancelled();
		public abstract int getCommitCode();
		public abstract boolean operationSuccessful();

		public final Boolean getSubmitValueNoException() {
			// Commit code 1 is the fatal-error code, so only that maps to FALSE. Cancelled (code
			// 0) and any other success code map to TRUE.
			if (getCommitCode() == 1)
				return Boolean.FALSE;
			return Boolean.TRUE;
		}

		/**
		 * @throws SettingsChangeException if <b>submit</b> was called but there was a fatal error
		 * @throws AuthenticationException if <b>submit</b> was called but there was a security problem
		 */
		public final Boolean getSubmitValue() throws SettingsChangeException, AuthenticationException {
			// A stored failure is rethrown on every call, so calling submit again reports the same
			// error instead of retrying.
			throwExceptionForSubmit();
			return getSubmitValueNoException();
		}

		/**
		 * Check if the operation was cancelled. If it was not cancelled, this means
		 * that it is already submitted (so this method is to be used only after calling <b>submit</b> on the result.
		 * @throws IllegalStateException if the operation has already been submitted
		 */
		public final void onCancelExisting() {
			if (operationCancelled())
				return;
			throw getCancelAlreadySubmittedOperationException();
		}

		/**
		 * Check if the operation was cancelled. If it was cancelled, throw
		 * an exception.
		 * @throws IllegalStateException if the operation has already been cancelled
		 */
		public final void onSubmitExisting() {
			if (operationCancelled())
				throw getSubmitAlreadyCancelledOperationException();
		}

		/**
		 * Get an exception to throw when the operation is already cancelled or submitted.
		 * @throws IllegalStateException if the operation has already been submitted
		 */
		public final IllegalStateException getNoFurtherModificationsAllowedException() {
			// Returns the exception when cancelled, but throws directly when submitted. Either way
			// the caller ends with an IllegalStateException.
			if (operationCancelled())
				return new IllegalStateException("This operation has already been cancelled.");
			throw new IllegalStateException("This operation has already been submitted.");
		}

		protected abstract void throwExceptionForSubmit() throws SettingsChangeException, AuthenticationException;

		private final IllegalStateException getSubmitAlreadyCancelledOperationException() {
			// This throws instead of returning, so the throw at the call site is never reached.
			// The caller still gets the same exception.
			throw new IllegalStateException("This operation has already been cancelled.");
		}

		private final IllegalStateException getCancelAlreadySubmittedOperationException() {
			return new IllegalStateException("This operation has already been submitted.");
		}
	}

	/**
	 * Shared singleton, since a cancelled result carries no per-operation state.
	 */
	private static final Result CANCELLED_RESULT = new Result() {
		@Override
		public final boolean operationCancelled() {
			return true;
		}
		@Override
		public final boolean operationSuccessful() {
			return false;
		}
		@Override
		public final int getCommitCode() {
			return 0;
		}
		@Override
		public final void throwExceptionForSubmit() { // nothing to throw
		}
	};

	/**
	 * Every fatal result reports commit code 1, matching the fatal code that commitChanges_
	 * rejects.
	 */
	private static abstract class FatalErrorResult extends Result {
		@Override
		public final boolean operationCancelled() {
			return false;
		}
		@Override
		public final boolean operationSuccessful() {
			return false;
		}
		@Override
		public final int getCommitCode() {
			return 1;
		}
	}

	private static final class SecurityErrorResult extends FatalErrorResult {
		private final AuthenticationException securityError;

		private SecurityErrorResult(AuthenticationException securityError) {
			this.securityError = securityError;
		}

		@Override
		public final void throwExceptionForSubmit() throws AuthenticationException {
			throw securityError;
		}
	}

	private static final class OtherFatalErrorResult extends FatalErrorResult {
		private final SettingsChangeException fatalError;

		private OtherFatalErrorResult(SettingsChangeException fatalError) {
			this.fatalError = fatalError;
		}

		@Override
		public final void throwExceptionForSubmit() throws SettingsChangeException {
			throw fatalError;
		}
	}

	private static final class SuccessResult extends Result {
		private final int commitCode;
		/**
		 * A RuntimeException from onOperationSuccess. The commit already happened, so the result
		 * stays successful, and the exception is only rethrown by submit.
		 */
		private final RuntimeException otherException;

		/**
		 * Create the success result to store for the operation.
		 * @param commitCode the commit code returned by {@link PropStore#commitChanges}
		 * @param otherException if a RuntimeException was thrown by code executed after the save (if there was no exception, this is null)
		 */
		private SuccessResult(int commitCode, RuntimeException otherException) {
			this.commitCode = commitCode;
			this.otherException = otherException;
		}

		@Override
		public final boolean operationCancelled() {
			return false;
		}
		@Override
		public final boolean operationSuccessful() {
			return true;
		}
		@Override
		public final int getCommitCode() {
			return commitCode;
		}
		@Override
		protected final void throwExceptionForSubmit() throws SettingsChangeException, AuthenticationException {
			// This rethrows even though the status remains SUBMIT_SUCCEEDED. Callers of submit can
			// therefore see an exception for a change that was saved.
			if (otherException != null)
				throw otherException;
		}
	}

	// To make all the properties changes be wrapped by the commit code
	private final class PublishedPropStore extends ForwardingPropStore {
		@Override
		public final String toString() {
			return "PropStore: published static fwd ["+NamedAtomSettingsChange.this+"] {"+delegate()+"}";
		}
		@Override
		protected final PropStore delegate() {
			// Property edits land on the store with defaults, but the commit in commitChanges_
			// goes to propStore.
			return propStoreWithDefaults;
		}
		@Override
		public final int commitChanges(AdminRecord rec) {
			return NamedAtomSettingsChange.this.commitChanges(rec);
		}
	}

	protected final Context_ ctx;
	protected final S propStore;
	private final PropStore propStoreWithDefaults;

	/** The forwarding property store handed out to callers, so that commits go through this operation. */
	private final PropStore submitOnCommit = new PublishedPropStore();

	/**
	 * Null means waiting. setCancelled(false) can reset it to null, but only from the cancelled
	 * state, never after a submit.
	 */
	private Result result; // non-null once there is a result

	protected NamedAtomSettingsChange(Context_ ctx, S propStore, PropStore propStoreWithDefaults) {
		this.ctx = ctx;
		// the property store the changes are committed to
		this.propStore = propStore;
		// the property store with the default properties
		this.propStoreWithDefaults = propStoreWithDefaults;
	}

	@Override
	public final Context getContext() {
		return ctx;
	}

	/**
	 * Get the property store for the edited atom, with the default properties
	 * already set.
	 * 
	 * @return the property store
	 * @throws IllegalStateException if the operation was cancelled or already submitted
	 */
	public final PropStore getPropStore() {
		checkNotSubmittedOrCancelledX();
		// Callers get the forwarding store, never propStore directly, so a commit made through it
		// counts as this operation's submit.
		return submitOnCommit;
	}

	/**
	 * Check if the operation is allowed, in other words, {@link #submit} hasn't
	 * been called already and {@link #cancel} hasn't been called either.
	 * Prevent any changes from being made after {@link #submit} or {@link #cancel}
	 * @throws IllegalStateException if a setter is called and the object is
	 * already committed or cancelled
	 */
	protected final void checkNotSubmittedOrCancelledX() {
		if (result != null)
			throw result.getNoFurtherModificationsAllowedException();
	}

	@Override
	public final void cancel() {
		if (result == null)
			result = CANCELLED_RESULT;
		else
			result.onCancelExisting(); // check if already submitted and throw the proper exception
	}

	@Override
	public final void setCancelled(boolean cancelled) {
		// Un-cancelling clears only a cancelled result, so a submitted operation keeps its outcome.
		if (cancelled)
			cancel();
		else if (result != null && result.operationCancelled())
			result = null;
	}

	@Override
	public final Boolean submit() throws SettingsChangeException, AuthenticationException {
		// The first submit performs the commit. Later submits only replay the stored outcome.
		if (result == null)
			tryToPerformOperation(ctx.getSdkFactory().createAdminRecord());
		else
			result.onSubmitExisting(); // check if already cancelled and throw if it is the case

		// The result is non-null here: tryToPerformOperation always assigns it, or
		// onSubmitExisting threw.
		return result.getSubmitValue();
	}

	@Override
	public final Boolean getResult() {
		if (result == null) // not submitted or cancelled yet
			return Boolean.FALSE;
		return result.getSubmitValueNoException();
	}

	@Override
	public final boolean isCancelled() {
		if (result == null)
			return false;
		return result.operationCancelled();
	}

	@Override
	public final JournalOperation.SubmissionStatus getSubmissionStatus() {
		if (result == null)
			return JournalOperation.SubmissionStatus.WAITING;
		if (result.operationCancelled())
			return JournalOperation.SubmissionStatus.CANCELLED;
		if (result.operationSuccessful())
			return JournalOperation.SubmissionStatus.SUBMIT_SUCCEEDED;
		return JournalOperation.SubmissionStatus.SUBMIT_FAILED;
	}

	/**
	 * Commit all the changes made to the property store.
	 * @return a code for the commit. 1 signals a fatal error
	 */
	private final int commitChanges(AdminRecord rec) {
		// A commit through the store from getPropStore acts as a submit. Once there is a result it
		// returns the stored code without committing twice.
		if (result == null) // if property changes were called outside the operation
			tryToPerformOperation(rec); // do the change manually
		// For a cancelled operation this returns 0 without committing anything.
		return result.getCommitCode(); // get the result from any action that it was already completed
	}

	/**
	 * This always leaves result non-null, because every checked failure and every RuntimeException
	 * is caught and turned into a result. Errors and other Throwables still propagate with result
	 * unset.
	 */
	private final void tryToPerformOperation(AdminRecord rec) {
		try {
			// Permission and pre-start checks run before the commit, so a failing check never
			// writes anything.
			checkSubmitX();
			int commitCode = commitChanges_(rec);
			result = handleSuccessAndGetResult(commitCode);
		}
		catch (AuthenticationException e) {
			result = new SecurityErrorResult(e);
		}
		catch (SettingsChangeException e) { //signal an error since we can't commit
			result = new OtherFatalErrorResult(e);
		}
		catch (RuntimeException e) { // if there was not an expected exception, wrap runtime exception
			result = new OtherFatalErrorResult(SettingsChangeException.fromException(e));
		}

		// The failure hook runs only after result is set, so state queries made from within it
		// already report failure.
		if (!result.operationSuccessful())
			safeOnOperationFailure();
	}

	private final void checkSubmitX() throws SettingsChangeException, AuthenticationException {
			// all subclasses of this class must have a security check
		checkPermissionsX();
		onBeforeOperationStart(); // sub-class can cancel now in case of problems
	}

	private final int commitChanges_(AdminRecord rec) throws SettingsChangeException {
		int commitCode;
		// The change is registered with the shutdown tracker for the duration of the commit, and
		// unregistered even if commitChanges throws.
		try (OperationRegistration reg = Engine.shutdown.getOperationsTracker().sdkAdmin().getOperationRegistration(this.toString())) {
			commitCode = propStore.commitChanges(rec);
		}
		// Code 1 means the store could not commit. Turning it into an exception routes it into the
		// fatal-error result.
		if (commitCode == 1)
			throw new SettingsChangeException("Unexpected error. Please check the log file for further details."); // signal an error since we can't commit

		return commitCode;
	}

	private final SuccessResult handleSuccessAndGetResult(int commitCode) {
		RuntimeException postProcessException = null;
		try {
			// Runs after a committed change. A RuntimeException is caught and kept instead of
			// failing the operation, because the change cannot be undone.
			onOperationSuccess();
		}
		catch (RuntimeException e) { // will keep a reference to return later on submit
			postProcessException = e;
		}
		return new SuccessResult(commitCode, postProcessException);
	}


	/**
	 * Check whether this change is permitted or not.
	 * @throws AuthenticationException is thrown if there is a security problem with the operation (due to wrong credentials or ACL failures)
	 */
	protected abstract void checkPermissionsX() throws AuthenticationException;

	/**
	 * This method is called when <b>submit</b> is called, but before the change is performed. If this call fails, the whole operation will abort.
	 * This is a chance to check that may trigger a SettingsChangeException.
	 * @throws SettingsChangeException if the operation should not proceed according to conditions that may only be known to the implementation
	 */
	@SuppressWarnings("static-method")
	protected void onBeforeOperationStart() throws SettingsChangeException {
	}

	private final void safeOnOperationFailure() {
		try {
			onOperationFailure();
		} 
		catch (Exception e) { // this is a custom handling, never let it throw
			// Catches Exception so that failure handling cannot replace the stored failure result.
			// Only the warning is kept.
			Debug.logWarning(e, "Unexpected exception in custom commit error handling");
		}
	}


	/**
	 * If there is custom failure handling, perform it here. Any exception thrown here is only logged;
	 * the code here must not perform any change requiring roll-back.
	 * @throws SettingsChangeException if the custom handling fails
	 */
	@SuppressWarnings("static-method")
	protected void onOperationFailure() throws SettingsChangeException {
	}

	/**
	 * If there is any clean-up to do after the commit, perform it here. To signal an error, this method must throw a RuntimeException;
	 * it is then thrown by {@link #submit} *after the property change was performed*.
	 */
	@SuppressWarnings("static-method")
	protected void onOperationSuccess() {
	}
}
