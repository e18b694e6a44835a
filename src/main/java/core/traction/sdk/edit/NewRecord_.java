package core.traction.sdk.edit;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalOperation;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.edit.AlreadySubmittedException;
import com.bralatix.sdk.edit.NamingCollisionException;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewRecord;
import com.bralatix.sdk.edit.SubmitCancelledException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.live.NotificationManagerUtil;
import com.bralatix.sdk.live.Operation;
import com.bralatix.sdk.live.Target;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.MultiTimer;
import com.bralatix.sdk.util.OperationRegistration;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.atom.User_;
import core.traction.journal.record.EntryRecord;
import core.traction.journal.record.RecordUtil;
import core.traction.journal.record.processor.EntryRecordProcessor;
import core.traction.sdk.event.EntryEventDispatcher;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;
import tsi.sdk.TractionSecurityManager_;

/**
 * <p>
 * Internal base class for the APIs implemented in the
 * <b>com.bralatix.sdk.edit</b> package.
 * </p>
 *
 * @param <R>
 *            The type of EntryRecord for this operation type.
 */
public abstract class NewRecord_<R extends EntryRecord> implements NewRecord {

	/**
	 * <p>
	 * This is called by {@link #fireEvent()} to fire the event.
	 * </p>
	 *
	 * @param ctx
	 *            The Context.
	 * @param createdByUser
	 *            The user that created the entry record whose post/edit/etc is
	 *            being processed.
	 * @param dispatchers
	 *            the event dispatchers to notify
	 * @param result
	 *            the result object
	 */
	public static final void fireEntryEvent(Context_ ctx, User_ createdByUser, EntryEventDispatcher dispatchers, EntryRecordProcessor.Result result) {
		// Only the new record's ID and date are passed on; the context and creating user are
		// accepted but not forwarded to the dispatcher.
		dispatchers.dispatch(ctx, result.getNewRecordId(), result.getNewRecordDate());
	}

	/**
	 * The ReadyOperation is responsible for accessing any "Ready" state required in advance of processing by
	 * {@link EntryRecordProcessor}, and then cleaning up.
	 */
	protected interface ReadyOperation extends AutoCloseable {
		
		/**
		 * Closes the ready operation; meant to be used with "try-with-resources".
		 */
		@Override
		public void close();
	}

	/**
	 * The ready operation for when you have an arbitrary resource that should
	 * be closed.
	 */
	protected final static class SimpleReadyOperation implements ReadyOperation {

		/**
		 * Closed through IOUtil.close when this operation closes, so a resource opened for the
		 * ready phase is released on every exit from the try-with-resources in process().
		 */
		private final AutoCloseable wrapped;

		SimpleReadyOperation(AutoCloseable wrapped) {
			this.wrapped = wrapped;
		}

		@Override
		public final String toString() {
			return "Simple: " + wrapped;
		}

		@Override
		public final void close() {
			IOUtil.close(wrapped);
		}
	}

	/**
	 * A ready operation that has no resource in need of being opened
	 */
	protected final static ReadyOperation NO_OP_READY_OPERATION = new ReadyOperation() {
		@Override
		public final String toString() {
			return "no-op";
		}

		@Override
		public final void close() {
			// Do nothing.
		}
	};

	/**
	 * Used when you have other ready operations that must be closed in
	 * sequence.
	 */
	protected final static class CompoundReadyOperation implements ReadyOperation {

		private final Iterable<? extends ReadyOperation> wrapped;

		CompoundReadyOperation(ReadyOperation wrapped1, ReadyOperation wrapped2) {
			this(ImmutableList.<ReadyOperation>of(wrapped1, wrapped2));
		}

		CompoundReadyOperation(Iterable<? extends ReadyOperation> wrapped) {
			this.wrapped = wrapped;
		}

		@Override
		public final void close() {
			// Closes in iteration order, so the two-argument form closes wrapped1 before wrapped2.
			// If one close throws, the later ones are not closed.
			for (ReadyOperation ready : wrapped) {
				ready.close();
			}
		}
	}

	/**
	 * <p>
	 * Checks that the current user is allowed to perform this operation.
	 * </p>
	 * 
	 * @throws AuthenticationException
	 *             - If the user does not have the required permissions
	 */
	protected abstract void checkPermissions() throws AuthenticationException, NamingCollisionException;

	/**
	 * <p>
	 * Checks general conditions for the API call
	 * </p>
	 *
	 * @throws ConfigurationException
	 *             - If the configuration is in a state inconsistent with the
	 *             operation
	 * @throws MessageException
	 *             - If we are otherwise not able to process the operation at
	 *             this time
	 * @throws LicenseException
	 *             - If the license does not support the operation
	 */
	protected void checkConditions() throws LicenseException, ConfigurationException, MessageException {
		// Default check delegates to the server-wide entry conditions; subclasses that override
		// should keep this check unless the operation is exempt.
		ServerAdmin.conditions.checkEntryX();
	}

	/**
	 * <p>
	 * A callback called just prior to {@link #getReadyOperation()} and after
	 * the permission and condition checks are completed.
	 * </p>
	 */
	protected void onBeforeReadyOperation() {}

	/**
	 * <p>
	 * Gets the "Ready" operation that stays open while the record is created
	 * and processed.
	 * </p>
	 *
	 * @return the appropriate <b>Ready Operation</b> for the subclass.
	 * @throws SubmitException
	 *             - If for some reason, we cannot get the Ready Operation
	 */
	protected ReadyOperation getReadyOperation() throws SubmitException {
		return NO_OP_READY_OPERATION;
	}

	// Basic initialization, run in the constructor.

	/**
	 * <p>
	 * Initialize the project. This is called during
	 * {@link #NewRecord_(Context_, Project_)} before
	 * any processing begins.
	 * </p>
	 *
	 * @param proj
	 *            - The project for the NewRecord_
	 */
	protected void initProject(Project proj) {
		defaultSetProject(proj);
	}

	/**
	 * Subclasses can optionally override this method if they need to do different things
	 * when just the project is set, beyond just overwriting the value in {@link #proj}.
	 *
	 * @param proj The project to set
	 */
	public void setProject(Project proj) {
		defaultSetProject(proj);
	}

	/**
	 * Subclasses can optionally use this to have the setProject implementation
	 * do a more vanilla operation of just replacing the value in {@link #proj}.
	 *
	 * @param proj - The project to set
	 */
	protected final void defaultSetProject(Project proj) {
		// The cast requires every Project handed in to be a Project_, or a ClassCastException is
		// thrown.
		this.proj = (Project_) proj;
	}

	/**
	 * Order matters: user and security are derived from ctx before initProject runs, because an
	 * overriding initProject may rely on them. A null ctx fails at once with a
	 * NullPointerException naming "Context".
	 */
	protected NewRecord_(Context_ ctx, Project_ proj) {
		Objects.requireNonNull(ctx, "Context");
		this.ctx = ctx;
		this.user = ctx.user();
		security = ctx.security(user);
		initProject(proj);
	}

	///////////////////////////
	// ACCESSORS
	///////////////////////////

	@Override
	public final Context getContext() {
		return ctx;
	}

	/**
	 * <p>
	 * Get the {@link Context_}. See {@link #getContext()}
	 * </p>
	 *
	 * @return the context
	 */
	public final Context_ ctx() {
		return ctx;
	}

	///////////////////////////
	// PROTECTED DATA
	///////////////////////////

	protected final Context_ ctx;

	protected final User_ user;

	/**
	 * <p>
	 * The project passed at the initialization of the
	 * {@link NewRecord_}. Please see {@link #initProject(Project)} for more details.
	 * </p>
	 */
	protected Project_ proj;

	///////////////////////////
	// ACCESSORS
	///////////////////////////

	public final Project_ getProject() {
		return proj;
	}

	public final User_ getUser() {
		return user;
	}

	public final Context_ getCtx() {
		return ctx;
	}

	///////////////////////////
	// PRIVATE DATA
	///////////////////////////

	private final TractionSecurityManager_ security;

	@Override
	public final String toString() {
		StringBuilder ret = new StringBuilder();

		// The ID is null until processRecord has produced a result, so before submission only the
		// debug description is printed.
		TractionId newId = getNewRecordId();
		if (newId != null) {
			ret.append(newId);
			ret.append(' ');
		}

		ret.append(this.debugDescription());

		return ret.toString();
	}

	private JournalOperation.SubmissionStatus submissionStatus = JournalOperation.SubmissionStatus.WAITING;

	@Override
	public final JournalOperation.SubmissionStatus getSubmissionStatus() {
		return submissionStatus;
	}

	/*
	 * Actions to take before submit is executed.
	 */

	@Override
	public final void setCancelled(boolean cancel) {
		// Cancelling is only possible while WAITING, and un-cancelling only while CANCELLED.
		// Passing false in WAITING or true in CANCELLED changes nothing. Any other state
		// (IN_PROGRESS, SUBMIT_SUCCEEDED, SUBMIT_FAILED) throws.
		switch (submissionStatus) {
			case WAITING:
				if (cancel)
					submissionStatus = JournalOperation.SubmissionStatus.CANCELLED;
				break;
			case CANCELLED:
				if (!cancel)	// un-canceling
					submissionStatus = JournalOperation.SubmissionStatus.WAITING;
				break;
			default:
				throw new IllegalStateException("Cannot cancel/un-cancel this record (state = " + submissionStatus + ").");
		}
	}

	@Override
	public final boolean isCancelled() {
		if (submissionStatus == JournalOperation.SubmissionStatus.CANCELLED)
			return true;
		return false;
	}

	/**
	 * By implication, if true, then {@link #submit()} would throw an {@link AlreadySubmittedException}.
	 *
	 * @return
	 * 	<ul>
	 * 	<li>true if we are already at {@code SUBMIT_SUCCEEDED} or {@code SUBMIT_FAILED}.</li>
	 * 	<li>false otherwise</li>
	 * 	</ul>
	 */
	@Override
	public final boolean isSubmitted() {
		if (submissionStatus == JournalOperation.SubmissionStatus.SUBMIT_SUCCEEDED || submissionStatus == JournalOperation.SubmissionStatus.SUBMIT_FAILED)
			return true;
		return false;
	}

	@Override
	public final TractionId getResult() {
		return this.getNewRecordId();
	}

	@Override
	public final TractionId getNewRecordId() {
		// result is set only by createAndProcessRecord, so this stays null until processing has
		// returned.
		if (result == null)
			return null;
		return result.getNewRecordId();
	}

	///////////////////////////
	// Misc. Convenience
	///////////////////////////
	
	/**
	 * <p>
	 * Convenience accessor.
	 * </p>
	 *
	 * @return the security manager for the current user.
	 */
	protected final TractionSecurityManager_ getSecurityManager() {
		return security;
	}

	/**
	 * <p>
	 * Entry point to allow for something to happen before the operation status
	 * is reported as IN_PROGRESS. This is called at the very beginning of
	 * {@link #submit()}
	 * </p>
	 */
	protected void onBeforeStartProcessing() throws SubmitException {
		// Do nothing by default
	}

	/**
	 * <p>
	 * Creates a new record via {@link #createInitEntryRecord()} and sets up its
	 * fields.
	 * </p>
	 */
	protected final R createEntryRecord(boolean preview) throws SubmitException {
		R ret = createInitEntryRecord();
		setupRecord(ret, preview);
		return ret;
	}

	/**
	 * <p>
	 * Init the saved record {@link #entryRecordForSubmit}.
	 * </p>
	 */
	private final void initEntryRecordForSubmit() throws SubmitException {
		// Built with preview false; a preview record goes through createEntryRecord(true) and is
		// not kept here.
		entryRecordForSubmit = createEntryRecord(false);
	}

	private R entryRecordForSubmit = null;

	/**
	 * <p>
	 * Subclasses should return a new {@link EntryRecord}; its fields are then
	 * set up by {@link #createEntryRecord(boolean)}.
	 * </p>
	 *
	 * @return the new record
	 */
	protected abstract R createInitEntryRecord();

	/**
	 * <p>
	 * Make sure the planned operation being processed into a new {@link EntryRecord} can be done. This occurs
	 * before the permission and condition checks and before the entry creation.
	 * </p>
	 *
	 * @throws SubmitException
	 *             - If we are determined not able to pre-process this procedure
	 */
	protected abstract void preProcess() throws SubmitException;

	/**
	 * <p>If there are ancillary actions that need to be taken post processing this method provides an opportunity to
	 * implement that.</p>
	 */
	protected abstract void postProcess();

	private final void process() throws SubmitException {
		// The order is preProcess, then permission and condition checks, then the ready operation.
		// A failure at any step stops all later steps, so no record is created.
		try {

			// Before
			preProcess();

			checkPermissions();
			checkConditions();
			onBeforeReadyOperation();

			// The ready operation stays open across record creation and postProcess, and is closed
			// even if either throws.
			try (ReadyOperation readyOperation = getReadyOperation()) {

				// Do it.
				createAndProcessRecord();

				// After
				try {
					postProcess();
				} catch (RuntimeException e) {
					// A runtime failure in postProcess does not undo the record. It is kept and
					// rethrown by submit() after cleanup, notification marking and event firing
					// have run.
					this.exceptionDuringPostProcess = SubmitException.fromException(e);
				}
			}
		} catch (SubmitException | AuthenticationException | RuntimeException s) {

			// Only in this case do we record SUBMIT_FAILED.
			if (this.result == null || this.result.hadFatalException())
				this.submissionStatus = JournalOperation.SubmissionStatus.SUBMIT_FAILED;

			// But all cases result in a SubmitException being thrown
			throw SubmitException.fromException(s);
		}
	}

	private SubmitException exceptionDuringPostProcess;

	/**
	 * <p>
	 * Called after processing so that the object can potentially clean up.
	 * Exceptions thrown here are logged and do not fail the submission.
	 * </p>
	 */
	protected abstract void cleanup();

	///////////////////////////
	// FIRE EVENT
	///////////////////////////

	/**
	 * <p>Gets the notification document IDs associated with the newly
	 * created record, or an empty set if there is no new record or it cannot
	 * be fetched.</p>
	 */
	private final Set<String> getAssociatedNotificationDocumentIds() {
		TractionId newRecordId = this.getNewRecordId();
		if (newRecordId == null)
			return Collections.emptySet();
		Entry justPosted = this.getEntry(newRecordId);
		if (justPosted == null)
			return Collections.emptySet();
		return getAssociatedNotificationDocumentIds(justPosted);
	}

	/**
	 * Implemented by subclass because each {@link NewRecord} API has slightly different logic. This only gets
	 * called if there is a new record ID and an associated entry has actually been fetched.
	 *
	 * @param justPosted
	 * @return the associated document IDs
	 */
	protected abstract Set<String> getAssociatedNotificationDocumentIds(Entry justPosted);

	// Fetches the entry from volume 'c' without search or filters; null if it is not visible.
	protected final Entry getEntry(TractionId id) {
		try {
			// The default request is copied so that changing the volume, search and filters does
			// not alter the context's shared request.
			JournalRequest jrequest = ctx.getDefaultJournalRequest().copy();
			jrequest.setVolume('c');
			jrequest.setSearchActive(false);
			jrequest.setFilters(JournalRequest.NO_FILTERS);
			return ctx.getJournal().getEntry(id, jrequest);
		} catch (AuthenticationException a) {
			// An entry the user may not see, or an unpublished draft, is treated as absent so that
			// notification marking quietly does nothing.
			return null;
		} catch (DraftNotVisibleException e) {
			return null;
		} catch (JournalException e) {
			throw new TractionRuntimeException(e);
		}
	}

	/**
	 * <p>
	 * Get the notification document IDs for the given entry.
	 * </p>
	 *
	 * @param entry
	 *            - The entry
	 * @return the document IDs
	 */
	protected final Set<String> getDocumentIdsForEntry(Entry entry) {
		// Copied into a fresh HashSet so the caller can modify the result.
		return new HashSet<String>(NotificationManagerUtil.getDocumentIdsForEntry(ctx, entry));
	}

	/**
	 * <p>
	 * Fires the event through the dispatcher returned by
	 * {@link #getEntryEventDispatcher()}, if any.
	 * </p>
	 */
	private final void fireEvent() {
		EntryEventDispatcher dispatchers = getEntryEventDispatcher();
		if (dispatchers == null) {
			Debug.edit.println("The class ", getClass().getName(), " doesn't specify any EntryNotifier_, so no event will fire.");
		} else {
			fireEntryEvent(ctx, user, dispatchers, result);
		}
	}

	///////////////////////////
	// SUBMIT
	///////////////////////////

	/**
	 * <p>
	 * The record is processed.
	 * </p>
	 *
	 * @throws AlreadySubmittedException
	 *             - If the record was previously submitted (regardless of
	 *             whether the submission was successful)
	 * @throws SubmitException
	 *             - If something prevented the submission from working
	 */
	@Override
	public final TractionId submit() throws SubmitException {

		// Checked before cancellation, so a submitted record always throws
		// AlreadySubmittedException whatever its cancel flag.
		if (isSubmitted())
			throw new AlreadySubmittedException();
		if (isCancelled())
			throw new SubmitCancelledException();

		// Before
		onBeforeStartProcessing();

		// Registered with the shutdown tracker for the whole submission, using toString() as the
		// label. Before processing, that label holds no record ID.
		try (OperationRegistration reg = Engine.shutdown.getOperationsTracker().sdkEdit().getOperationRegistration(toString())) {
			// This is set only after onBeforeStartProcessing, so a failure in that hook leaves the
			// status at WAITING and submit can be called again.
			this.submissionStatus = JournalOperation.SubmissionStatus.IN_PROGRESS;

			// SUBMIT_SUCCEEDED status is covered in process().

			////////////////
			// SUBMIT
			////////////////

			process();

			////////////////
			// COMPLETION
			////////////////

			safeCleanup();

			// Mark the associated notifications for this activity as read.
			safeAutomaticallyMarkAssociatedNotificationsRead();

			// fire event.
			safeFireEvent();

			////////////////
			// THE FINALLY "AFTER" BOOKKEEPING
			////////////////

			// A failure in postProcess() is reported only after the record was created.
			if (exceptionDuringPostProcess != null) {
				// Thrown only after the record was created and the completion steps ran, so
				// callers see the failure while the record ID is already available through
				// getNewRecordId().
				throw exceptionDuringPostProcess;
			}

			return result.getNewRecordId();
		}
	}

	/**
	 * Runs an operation that is not considered fatal, logging any runtime exception instead of
	 * propagating it.
	 *
	 * @param message
	 * @param doThis
	 */
	protected final void safe(String message, Runnable doThis) {
		try {
			doThis.run();
		} catch (RuntimeException r) {
			// Only RuntimeException is caught; Errors still propagate and abort the rest of
			// submit().
			Debug.logSevere(r, message);
		}
	}

	private final void safeCleanup() {
		safe("An unexpected exception was encountered while attempting to clean up after the creation of a new entry record", this::cleanup);
	}

	private final void safeFireEvent() {
		safe("An unexpected exception was encountered while attempting to fire events to notify event listeners of the creation of a new entry record",
				this::fireEvent);
	}

	private final void safeAutomaticallyMarkAssociatedNotificationsRead() {
		safe("An unexpected exception was encountered while attempting to automatically mark associated notifications as read",
				this::automaticallyMarkAssociatedNotificationsRead);
	}

	/**
	 * Mark the notifications associated with the post as read, for the current user. This occurs only for named
	 * accounts.
	 */
	private final void automaticallyMarkAssociatedNotificationsRead() {
		// Only named accounts have their notifications marked read; other accounts return before
		// any entry is fetched.
		if (!ctx.getUser().isNamedAccount()) {
			return;
		}

		Set<String> associatedNotificationDocumentIds = getAssociatedNotificationDocumentIds();

		if (!associatedNotificationDocumentIds.isEmpty())
			ctx.getPersonal().getNotifications().markReadByDocumentIds(associatedNotificationDocumentIds);
	}

	/**
	 * <p>
	 * Subclasses must implement this method to set up what they need before the
	 * record is created.
	 * </p>
	 */
	protected abstract void setupOperations() throws SubmitException;

	///////////////////////////
	// INTERNALS AND DETAILS
	///////////////////////////

	/**
	 * Return the event dispatcher that this operation fires, or null for none.
	 */
	protected abstract EntryEventDispatcher getEntryEventDispatcher();

	protected abstract Stats.Counter getStatsCounter();

	protected abstract Meter getMeter();

	private final Timer getTimer() {
		return MultiTimer.forMeterAndStatsCounter(getMeter(), getStatsCounter());
	}

	/**
	 * Return the content in the final processed form that will go into the entry record.
	 */
	protected abstract String getFinalContent();

	/**
	 * Specifies the update target for an entry.
	 *
	 * @return
	 *         <ul>
	 *         <li>null if it should not set an update target</li>
	 *         <li>The ID of the target for update.</li>
	 *         </ul>
	 */
	protected TractionId_ getUpdateTarget() {
		return null;
	}

	/**
	 * Return the final set of operations to use to process the content.
	 */
	protected abstract String getFinalOperations() throws SubmitException;

	/**
	 * See {@link NewRecord#getNewRecordDate()}
	 */
	@Override
	public final Date getNewRecordDate() {
		return this.result == null ? null : this.result.getNewRecordDate();
	}
	
	/**
	 * Default is null/none - subclasses have to explicitly opt into a target
	 */
	@Override
	public Target getActivityTarget() {
		return null;
	}
	
	/**
	 * Default is null/none - subclasses have to explicitly opt into an operation
	 */
	@Override
	public Operation getActivityOperation() {
		return null;
	}

	/**
	 * Returns the value for the "published" record flag.
	 *
	 * @return
	 *         <ul>
	 *         <li>True for "published", false otherwise.</li>
	 *         </ul>
	 */
	protected abstract boolean publishOnSubmit();

	/**
	 * <p>
	 * The value for the "hidden" EntryRecord flag. Default is false.
	 * </p>
	 */
	protected boolean hideOnSubmit() {
		return false;
	}

	/**
	 * <p>The value for the "erased" EntryRecord flag. Default is false.</p>
	 */
	protected boolean eraseOnSubmit() {
		return false;
	}

	/**
	 * Just sets the status related fields.
	 *
	 * @param record
	 * @see #publishOnSubmit()
	 * @see #hideOnSubmit()
	 * @see #eraseOnSubmit()
	 */
	private final void setRecordFieldsStatus(R record) {
		record.published = publishOnSubmit();
		record.hidden = hideOnSubmit();
		record.erased = eraseOnSubmit();
	}

	/**
	 * Does other settings for the record.
	 */
	protected abstract void setRecordFieldsOther(R ret) throws SubmitException;

	private final void createAndProcessRecord() throws SubmitException {
		// The timer covers only setup and processing of the record, not the checks or the
		// completion steps.
		try (Resource runningTimer = getTimer().start()) {
			
			////////////////
			// PROCESS
			////////////////

			setupOperations();

			// Now we have the operations.  Process into an entry record.
			initEntryRecordForSubmit();
			result = processRecord(entryRecordForSubmit);
	
			// Set before the submitException check, so a non-fatal processing exception still
			// leaves the record marked as succeeded.
			this.submissionStatus = JournalOperation.SubmissionStatus.SUBMIT_SUCCEEDED;
	
			if (result.submitException() != null) {
				throw result.submitException();
			}

		}
	}
	
	///////////////////////////
	// SUBMIT RECORD
	///////////////////////////

	/**
	 * The requested post date for the record, or null for none.
	 */
	protected Date getRequestedPostDate() {
		return null;
	}

	/**
	 * This is the first step in converting to a EntryRecord.
	 */
	private final void setRecordFieldsBasic(R ret, boolean preview) {
		RecordUtil.setBasicEntryRecordFields(ret, user, proj, getUpdateTarget(), getRequestedPostDate(), isRichText(), preview);
	}
	
	private final void setRecordFieldsContent(R record) throws SubmitException {
		RecordUtil.setContent(ctx, record, getFinalOperations(), getFinalContent());
	}

	/**
	 * Sets the content format; null is treated as unspecified.
	 */
	public void setContentFormat(NewContentEntry.ContentFormat fmt) {
		// Null is stored as UNSPECIFIED, so contentFormat is never null when set through here.
		// initContentFormat does not apply this rule.
		if (fmt == null) {
			fmt = NewContentEntry.ContentFormat.UNSPECIFIED;
		}
		this.contentFormat = fmt;
	}

	public final NewContentEntry.ContentFormat getContentFormat() {
		return contentFormat;
	}

	public final boolean isRichText() {
		// Only TEXT counts as plain; UNSPECIFIED and every other format are treated as rich text.
		if (getContentFormat() == NewContentEntry.ContentFormat.TEXT) {
			return false;
		}
		return true;
	}
	
	public final boolean isPlainText() {
		return !isRichText();
	}

	protected final void initContentFormat(
			NewContentEntry.ContentFormat fmt) {
		this.contentFormat = fmt;
	}
	
	protected NewContentEntry.ContentFormat contentFormat = NewContentEntry.ContentFormat.UNSPECIFIED;
	
	protected abstract EntryRecordProcessor.Result processRecord(R entryRecord);

	protected EntryRecordProcessor.Result result;

	/**
	 * <p>
	 * Description of the record used for debugging. See
	 * {@link #toString()}.
	 * </p>
	 */
	protected abstract String debugDescription();

	// First phase
	private final void setupRecord(R record, boolean preview) throws SubmitException {
		// Basic fields come first, then status flags, then content, and subclass-specific fields
		// last, so setRecordFieldsOther can override anything set earlier.
		setRecordFieldsBasic(record, preview);
		setRecordFieldsStatus(record);
		setRecordFieldsContent(record);
		setRecordFieldsOther(record);
	}

	/**
	 * <p>
	 * Throws an {@link IllegalStateException} if submission is not completed.
	 * </p>
	 *
	 * @throws IllegalStateException
	 */
	protected final void checkSubmitCompletedX() throws IllegalStateException {
		if (!isSubmitted()) {
			throw new IllegalStateException("Submission not yet completed.");
		}
	}
}
