package core.traction.sdk.edit;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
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
import core.traction.sdk.event.EntryNotifier_;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;
import tsi.sdk.TractionSecurityManager_;
import tsi.view.URLspec;

/**
 * Implementation for {@link NewRecord}
 *
 * @param <R>
 *               The subtype of EntryRecord
 */
@SuppressWarnings("restriction")
public abstract class NewRecord_<R extends EntryRecord> implements NewRecord
{
	//
	public static final void fireEntryEvent(Context_ ctx,
			User_ user,
			EntryNotifier_ notifier,
			EntryRecordProcessor.Result result)
	{
		//
		URLspec url = new URLspec();
		// The URL generator is built from the executing context's user context, so links in the
		// event follow the viewer running the context rather than the user the entry belongs to.
		url.setUserContext(ctx.getUserContext());

		notifier.notify(ctx,
			user,
			result.getNewRecordId(),
			result.getNewRecordDate(),
			url.getUrlgen());
	}

	/**
	 * Narrows AutoCloseable.close() to throw nothing, so try-with-resources over a ReadyOperation
	 * needs no catch for checked exceptions.
	 */
	protected static interface ReadyOperation extends AutoCloseable
	{
		@Override
		void close();
	}

	/**
	 * Default returned by getReadyOperation(); closing it does nothing, so subclasses that need no
	 * context setup can leave that method alone.
	 */
	protected static final ReadyOperation NO_OP_READY_OPERATION = new ReadyOperation()
	{
		@Override
		public final String toString()
		{
			return "no-op";
		}

		@Override
		public final void close()
		{
		}
	};

	protected static final class SimpleReadyOperation implements ReadyOperation
	{
		private final AutoCloseable wrapped;

		SimpleReadyOperation(final AutoCloseable wrapped)
		{
			this.wrapped = wrapped;
		}

		@Override
		public final String toString()
		{
			return "Simple: " + wrapped;
		}

		@Override
		public final void close()
		{
			// Closing is handed to IOUtil.close rather than calling wrapped.close() directly,
			// since AutoCloseable.close() may throw a checked exception that
			// ReadyOperation.close() cannot declare.
			IOUtil.close(wrapped);
		}
	}

	protected static final class CompoundReadyOperation implements ReadyOperation
	{
		private final Iterable<? extends ReadyOperation> wrapped;

		CompoundReadyOperation(final ReadyOperation wrapped1,
				final ReadyOperation wrapped2)
		{
			this(ImmutableList.of(wrapped1, wrapped2));
		}

		CompoundReadyOperation(final Iterable<? extends ReadyOperation> wrapped)
		{
			this.wrapped = wrapped;
		}

		@Override
		public final void close()
		{
			// Closes in list order; if one close throws, the ones after it are not closed.
			for (final ReadyOperation ready : wrapped)
				ready.close();
		}
	}

	/**
	 * The current status of the submission.
	 */
	private JournalOperation.SubmissionStatus submissionStatus = JournalOperation.SubmissionStatus.WAITING;

	/**
	 * Any exception that's thrown from the {@link #postProcess()} method when
	 * processing a new entry. This is used so that we can finish off things that ought to be done
	 * after an entry is created even if postProcess() throws. The exception may be rethrown to the
	 * caller after that is all done.
	 */
	private SubmitException exceptionDuringPostProcess;

	/**
	 * Executing context
	 */
	protected final Context_ ctx;

	/**
	 * User to whom the new entryrecord "belongs" -- may differ from the user executing the context
	 */
	protected final User_ user;

	/**
	 * Target project for entryrecord
	 */
	protected Project_ proj;
	// Not final: it is set through initProject(), which the constructor calls
	// and which subclasses may override.

	private final TractionSecurityManager_ security;

	/**
	 * Built only inside createAndProcessRecord(), so it stays null until submit() reaches that
	 * step, and it is built with preview set to false.
	 */
	private R entryRecordForSubmit = null;

	/**
	 * Content format of the entry (rich text unless set to plain text).
	 */
	protected NewContentEntry.ContentFormat contentFormat = NewContentEntry.ContentFormat.UNSPECIFIED;

	/**
	 * Set from the result of {@link #processRecord(EntryRecord)}.
	 */
	protected EntryRecordProcessor.Result result;

	protected NewRecord_(final Context_ ctx, final User_ user, final Project_ proj)
	{
		Objects.requireNonNull(ctx, "Context");
		Objects.requireNonNull(user, "User");

		this.ctx = ctx;
		this.user = user;
		// The security manager is fetched for the owning user, not for the context's own user, so
		// permission checks apply to the user the entry is created for.
		this.security = ctx.security(user);

		// Called from the constructor, so an override in a subclass runs before that subclass's
		// own fields are initialised.
		initProject(proj);
	}

    @Override
	public final Context getContext()
	{
        return ctx;
    }

	protected void initProject(final Project proj) {
		defaultSetProject(proj);
	}

	public void setProject(final Project proj) {
		defaultSetProject(proj);
	}

	protected final void defaultSetProject(final Project proj) {
		// The cast throws ClassCastException for any Project that is not a Project_; null passes
		// through and leaves proj null.
		this.proj = (Project_) proj;
	}

	public final Project_ getProject() {
		return proj;
	}

	public final User_ getUser() {
		return user;
	}

	public final Context_ getCtx() {
		return ctx;
	}

	@Override
	public final String toString()
	{
		final StringBuilder ret = new StringBuilder();

		// Before a successful submit the id is null and is left out of the text; toString() is
		// also passed as the shutdown-tracker label when submit() starts.
		final TractionId newId = getNewRecordId();
		if (newId != null)
		{
			ret.append(newId);
			ret.append(' ');
		}

		ret.append(debugDescription());

		ret.append(" as ");
		ret.append(ctx.user());
		if (!ctx.user().equals(user))
		{
			ret.append(" (on behalf of ");
			ret.append(user);
			ret.append(')');
		}

		return ret.toString();
	}

	/**
	 * Return the current {@link JournalOperation.SubmissionStatus status} of the creation of the new
	 * entry record.
	 *
	 * @return A status
	 */
    @Override
	public final JournalOperation.SubmissionStatus getSubmissionStatus()
	{
		return submissionStatus;
	}

	/**
	 * Sets or clears the cancelled state of this request.
	 *
	 * <p>
	 * It is cancelled if its {@link #getSubmissionStatus() status} is {@link JournalOperation.SubmissionStatus#CANCELLED CANCELLED}.
	 *
	 * @param cancel
	 *               Set to <code>true</code> to mark as cancelled, <code>false</code> to clear
	 *               the cancelled status
	 * @throws IllegalStateException
	 *                                   If the new entry has entered a state for which it can no
	 *                                   longer be cancelled or cleared.
	 */
    @Override
	public final void setCancelled(final boolean cancel)
	{
		// Only WAITING and CANCELLED can move into each other; once submit() has set IN_PROGRESS
		// or a final status, both cancelling and clearing throw.
		switch (submissionStatus)
		{
			case WAITING:
				// Ok to cancel
				if (cancel)
					submissionStatus = JournalOperation.SubmissionStatus.CANCELLED;
				break;
			case CANCELLED:
				// Ok to clear cancelled state
				if (!cancel)
					submissionStatus = JournalOperation.SubmissionStatus.WAITING;
				break;
			default:
				throw new IllegalStateException("Cannot cancel/un-cancel " + "this record (state = " + submissionStatus
						+ ").");
		}
	}

	/**
	 * Return true if the request has been cancelled, false otherwise.
	 * 
	 * @return a boolean
	 */
    @Override
	public final boolean isCancelled()
	{
		if (submissionStatus == JournalOperation.SubmissionStatus.CANCELLED)
			return true;
		else
			return false;
	}

	/**
	 * Return true if the request has been processed (and succeeded or failed), false otherwise.
	 * 
	 * @return a boolean
	 */
    @Override
	public final boolean isSubmitted()
	{
		// IN_PROGRESS does not count as submitted, so a submit() call made during processing is
		// not stopped by this check.
		if (submissionStatus == JournalOperation.SubmissionStatus.SUBMIT_SUCCEEDED
				|| submissionStatus == JournalOperation.SubmissionStatus.SUBMIT_FAILED)
			return true;
		else
			return false;
	}

	/**
	 * Return the result of this entry {@link #submit() creation}.
	 * 
	 * @return the new entry
	 */
    @Override
	public final TractionId getResult()
	{
		return getNewRecordId();
	}

    @Override
	public final TractionId getNewRecordId()
	{
		if (result == null)
			return null;
		else
			return result.getNewRecordId();
	}

	protected final TractionSecurityManager_ getSecurityManager() {
		return security;
	}

	/**
	 * Hook run before {@link #submit()} starts processing.
	 * 
	 * @throws SubmitException If the submission cannot be done
	 */
	protected void onBeforeStartProcessing() throws SubmitException
	{
	}

	/**
	 * Check whether user has the permissions (including authentication) to create record.
	 * 
	 * @throws AuthenticationException
	 *                                     If cannot proceed due to authentication issues
	 * @throws NamingCollisionException
	 *                                     If cannot proceed due to an entry record with the same name as the target
	 */
	protected abstract void checkPermissions() throws AuthenticationException, NamingCollisionException;

	/**
	 * Check license, conditions, endpoint configuration...
	 * 
	 * @throws LicenseException
	 *                              If no license available for new entry
	 * @throws ConfigurationException
	 *                              If not configured properly for new entry
	 * @throws MessageException
	 *                              If cannot proceed due to messaging restrictions
	 * 
	 */
	protected void checkConditions() throws LicenseException, ConfigurationException, MessageException
	{
		ServerAdmin.conditions.checkEntryX();
	}

	/**
	 * Allows special subclasses to execute any needed operations.
	 */
	protected void onBeforeReadyOperation()
	{
	}

	/**
	 * <p>
	 * Creates a new record through {@link #createInitEntryRecord()} and sets up its fields.
	 * </p>
	 */
	protected final R createEntryRecord(final boolean preview) throws SubmitException
	{
		final R record = createInitEntryRecord();
		setupRecord(record, preview);
		return record;
	}

	private final void initEntryRecordForSubmit() throws SubmitException {
		entryRecordForSubmit = createEntryRecord(false);
	}

	/**
	 * <p>
	 * Create the fundamental shell for a new entry record for the current action.
	 * </p>
	 *
	 * <p>
	 * Note that this method should only be responsible for creating the simple record itself. It
	 * <em>must not attempt to set the rest of the fields.</em>. That is taken care of by the required
	 * abstract methods
	 * </p>
	 *
	 * @return the newly initialized record
	 */
	protected abstract R createInitEntryRecord();

	/**
	 * Do any necessary pre-processing of the entry record.
	 * 
	 * @throws SubmitException
	 *                              If anything goes wrong while processing the record
	 */
	protected abstract void preProcess() throws SubmitException;

	/**
	 * Do any necessary post-processing.
	 */
	protected abstract void postProcess();

	/**
	 * Returns a {@link ReadyOperation} to set up the context so that the journal session will work.
	 */
	protected ReadyOperation getReadyOperation() throws SubmitException
	{
		return NO_OP_READY_OPERATION;
	}

	/**
	 * Complete the processing of the entry record.
	 *
	 * @throws SubmitException
	 *                              Thrown if any exception occurs while processing
	 */
	private final void process() throws SubmitException
	{
		// Order matters: preProcess runs before permission and condition checks, so subclasses can
		// prepare the state those checks read. The record is built only after every check has
		// passed.
		try
		{
			preProcess(); // Perform any pre-processing
			checkPermissions(); // Ensure user permission
			checkConditions(); // Ensure server requirements met
			onBeforeReadyOperation();

			// The ready operation stays open across record creation and postProcess, and is closed
			// before any exception reaches the outer catch.
			try (final ReadyOperation ready = getReadyOperation())
			{
				createAndProcessRecord(); // Create entry record & process it

				try
				{
					postProcess(); // Do any post-processing
				}
				catch (RuntimeException e)
				{
					// A runtime failure in postProcess is stored rather than thrown, because the
					// record already exists; submit() rethrows it only after cleanup, notification
					// marking and events have run.
					exceptionDuringPostProcess = SubmitException.fromException(e);
				}
			}
		}
		catch (SubmitException | AuthenticationException | RuntimeException e)
		{
			// Update the status to FAILED so it can be notified
			if ((result == null) || result.hadFatalException())
				submissionStatus = JournalOperation.SubmissionStatus.SUBMIT_FAILED;

			throw SubmitException.fromException(e);
		}
	}

	/**
	 * <p>
	 * Optional cleanup after processing.
	 * </p>
	 */
	protected abstract void cleanup();

	private final Set<String> getAssociatedNotificationDocumentIds()
	{
		// Return if we didn't notify
		final TractionId newRecordId = getNewRecordId();
		// No id means no record was created, so there are no notifications to mark.
		if (newRecordId == null)
			return Collections.emptySet();

		// Find our record
		final Entry justPosted = getEntry(newRecordId);
		if (justPosted == null)
			return Collections.emptySet();

		return getAssociatedNotificationDocumentIds(justPosted);
	}

	protected abstract Set<String> getAssociatedNotificationDocumentIds(Entry entry);

	protected final Entry getEntry(final TractionId id)
	{
		try
		{
			final JournalRequest jrequest = ctx.getDefaultJournalRequest().copy();
			// Reads with the 'c' volume, inactive search and no filters, so that the entry just
			// created is found whatever the context's default request would filter out.
			jrequest.setVolume('c');
			jrequest.setSearchActive(false);

			// No filters
			jrequest.setFilters(JournalRequest.NO_FILTERS);

			return ctx.getJournal().getEntry(id, jrequest);
		}
		catch (AuthenticationException e)
		{
			// An authentication failure reads as "no entry"; callers treat null as nothing to
			// mark.
			return null;
		}
		catch (JournalException e)
		{
			throw new TractionRuntimeException(e);
		}
	}

	protected final Set<String> getDocumentIdsForEntry(final Entry entry)
	{
		return new HashSet<>(NotificationManagerUtil.getDocumentIdsForEntry(ctx, entry));
	}

	/**
	 * Fire the appropriate event to notify listeners of the
	 * creation of the {@link Entry}, if an {@link EntryNotifier_} is specified.
	 */
	private final void fireEvent() {
		final EntryNotifier_ notifier = getEntryNotifier();
		if (notifier == null) {
			Debug.edit.println("The class ", getClass().getName(),
					" doesn't specify any EntryNotifier_, so no event will fire.");
		}
		else
			fireEntryEvent(ctx, user, notifier, result);
	}

	/**
	 * Process this new entry record.<br>
	 * This operation can only be performed once.
	 *
	 * @return the new record's id
	 * @throws SubmitException
	 *                              if there is any exception outside of processing
	 * @throws AlreadySubmittedException
	 *                              if the submit() method has been previously called
	 * @throws SubmitCancelledException
	 *                              if the submit() request has been cancelled
	 */
    @Override
	public final TractionId submit() throws SubmitException
	{
		// Set up and go
		if (isSubmitted())
			throw new AlreadySubmittedException();
		if (isCancelled())
			throw new SubmitCancelledException();

		// The hook runs before the shutdown registration and before the status becomes
		// IN_PROGRESS, so a SubmitException thrown here leaves the status WAITING.
		onBeforeStartProcessing();

		// Register the operation with the shutdown tracker
		try (final OperationRegistration reg = Engine.shutdown.getOperationsTracker().sdkEdit().getOperationRegistration(
				toString()))
		{
			// From this point setCancelled() throws, and a second submit() is rejected only once a
			// final status has been reached.
			submissionStatus = JournalOperation.SubmissionStatus.IN_PROGRESS;

			process();

			// Each follow-up step is wrapped by safe(), so a failure in one is logged and the rest
			// still run; the record is reported as created.
			safeCleanup();
			safeAutomaticallyMarkAssociatedNotificationsRead();

			// Notify event listeners.
			safeFireEvent();

			// Throw any exceptions that may have occurred in post-processing now
			if (exceptionDuringPostProcess != null)
				throw exceptionDuringPostProcess;

			// Reached only when process() returned normally, and createAndProcessRecord then
			// always set result.
			return result.getNewRecordId();
		}
	}

	/**
	 * <p>
	 * Run "safe" operations, ensuring that an exception is <b>logged instead of being thrown</b>.
	 * </p>
	 *
	 * <p>
	 * This is used to allow "safe" handling of operations that must generally be done but
	 * which are not technically vital. For example, suppose we create a new entry record.<br>
	 * Cleanup after entry creation, firing an entry event, or taking automatically
	 * generated steps in response to the entry creation are not vital:<br>
	 * If there is an exception, then we would like to log it, but we would not like
	 * newly created entry records to appear as failures, nor would we like to prevent
	 * processing from completing during related methods (for example, submit() or the like)<br>
	 * After all: the new entry record really is submitted/processed, so if there is a problem with
	 * cleanup, events or taking automatic steps, we should still complete and return successfully,
	 * letting the caller know that the entry record was successfully submitted/processed.
	 * </p>
	 *
	 * @param errorMessage
	 *             The message that is logged at the top
	 *             of the stack trace in the case of an exception
	 * @param operation
	 *             The operation to run
	 */
	protected final void safe(final String errorMessage, final Runnable operation)
	{
		try
		{
			// Only RuntimeException is caught; Errors still propagate.
			operation.run();
		}
		catch (RuntimeException e)
		{
			// DO NOT allow this to interfere with operation being done
			Debug.logSevere(e, errorMessage);
		}
	}

	/**
	 * Safely perform operations to cleanup after the creation of the entry record.
	 *
	 * @see #safe(String, Runnable)
	 */
	private final void safeCleanup()
	{
		safe("An unexpected exception was encountered while attempting to clean up "
				+ "after the creation of a new entry record", this::cleanup);
	}

	/**
	 * Safely fire events to notify listeners of the creation of the {@link Entry}.
	 *
	 * @see #safe(String, Runnable)
	 */
	private final void safeFireEvent()
	{
		safe("An unexpected exception was encountered while attempting to "
				+ "fire events to notify event listeners of the creation of a new entry record", this::fireEvent);
	}

	/**
	 * Safely mark all corresponding notifications as read automatically,
	 * if we did something that involved them.
	 *
	 * @see #safe(String, Runnable)
	 */
	private final void safeAutomaticallyMarkAssociatedNotificationsRead()
	{
		safe("An unexpected exception was encountered while attempting to "
				+ "automatically mark associated notifications as read",
			this::automaticallyMarkAssociatedNotificationsRead);
	}

	/**
	 * Mark all corresponding notifications as read automatically, if we did
	 * something that involved them.
	 *
	 * @see #safe(String, Runnable)
	 */
	private final void automaticallyMarkAssociatedNotificationsRead()
	{
		// Anonymous do not do this
		if (!ctx.getUser().isNamedAccount())
			return;

		// Runs only for named accounts; anonymous users have no personal notifications to mark.
		Set<String> associatedNotificationDocumentIds = getAssociatedNotificationDocumentIds();

		// Any?
		if (!associatedNotificationDocumentIds.isEmpty())
			ctx.getPersonal().getNotifications().markReadByDocumentIds(associatedNotificationDocumentIds);
	}

	/**
	 * Do any necessary set-up for the operation before the entry record is created.
	 *
	 * @throws SubmitException
	 *                              If anything goes wrong during setup
	 */
	protected abstract void setupOperations() throws SubmitException;

	/**
	 * Gets the event notifier to use for {@link #fireEvent()}.
	 *
	 * @return The notifier to use, or <code>null</code> if we don't want to fire any entry event
	 */
	protected abstract EntryNotifier_ getEntryNotifier();

	/**
	 * Returns the {@link com.bralatix.sdk.util.Stats.Counter} to be used to measure the new entry.
	 *
	 * @return The counter
	 */
	protected abstract Stats.Counter getStatsCounter();

	/**
	 * Returns the {@link Meter} to be used to measure the new entry.
	 *
	 * @return The meter
	 */
	protected abstract Meter getMeter();

	/**
	 * Obtain the new entry record timer.
	 *
	 * <p>
	 * Uses the values returned by calling
	 * {@link #getMeter()} and {@link #getStatsCounter()}.
	 * </p>
	 *
	 * @return the timer
	 */
	private final Timer getTimer()
	{
		return MultiTimer.forMeterAndStatsCounter(getMeter(), getStatsCounter());
	}

	/**
	 * Return the final content of the new entry record.
	 * 
	 * @return the final content
	 */
	protected abstract String getFinalContent();

	/**
	 * Return the update target if this is an update. By default there is none, so
	 * {@code null} is returned.
	 * 
	 * @return A TractionId for the update target (location)
	 */
	protected TractionId_ getUpdateTarget()
	{
		return null;
	}

	/**
	 * Return an operations document containing the operations involved with the new entry.
	 * 
	 * @return The final operations document
	 * @throws SubmitException If any pasted content is deemed to be invalid
	 */
	protected abstract String getFinalOperations() throws SubmitException;

	/**
	 * Returns the new record's creation date.<br>
	 * Result must be non-<code>null</code> once the record has been created.
	 * 
	 * @return the date, or <code>null</code> if record has not yet been created
	 */
    @Override
	public final Date getNewRecordDate() {
		return result == null ? null : result.getNewRecordDate();
	}

    @Override
	public Target getActivityTarget()
	{
		return null;
	}

    @Override
	public Operation getActivityOperation()
	{
		return null;
	}

	/**
	 * Whether to publish the new entry record.
	 */
	protected abstract boolean publishOnSubmit();

	/**
	 * Whether to mark the new entry record as hidden.
	 */
	protected boolean hideOnSubmit() {
		return false;
	}

	/**
	 * Whether to mark the new entry record as erased.
	 */
	protected boolean eraseOnSubmit() {
		return false;
	}

	/**
	 * Sets the status fields of the entry record (published, hidden, erased).
	 */
	private final void setRecordFieldsStatus(final R record) {
		// Status flags come from overridable hooks; hidden and erased default to false, while
		// published must be supplied by the subclass.
		record.published = publishOnSubmit();
		record.hidden = hideOnSubmit();
		record.erased = eraseOnSubmit();
	}

	/**
	 * Sets the "other" (optional) fields of the entry record.
	 */
	protected abstract void setRecordFieldsOther(R record) throws SubmitException;

	private final void createAndProcessRecord() throws SubmitException
	{

		// Timing statistics for the creation, recorded on close
		try (Resource runningTimer = getTimer().start())
		{
			// Operation setup comes before the record is built, because getFinalOperations() is
			// read while the record's content is set.
			setupOperations();

			initEntryRecordForSubmit();

			result = processRecord(entryRecordForSubmit);

			// Result must be non-null now!!!

			submissionStatus = JournalOperation.SubmissionStatus.SUBMIT_SUCCEEDED;

			// The status is set to succeeded before this throw, so a submit exception carried in
			// the result still counts as submitted, and process() keeps that status unless the
			// result had a fatal exception.
			if (result.submitException() != null)
				throw result.submitException();
		}
	}

	/**
	 * @return the requested post date, or <code>null</code> if none
	 */
	protected Date getRequestedPostDate() {
		return null;
	}

	/**
	 * Sets the basic fields of the entry record: User, project.
	 */
	private final void setRecordFieldsBasic(final R record, final boolean preview) {
		RecordUtil.setBasicEntryRecordFields(record,
			user,
			proj,
			getUpdateTarget(),
			getRequestedPostDate(),
			isRichText(),
			preview);
	}

	/**
	 * Sets the content fields of the entry record: operations and content.
	 */
	private final void setRecordFieldsContent(final R record) throws SubmitException
	{
		RecordUtil.setContent(ctx, record, getFinalOperations(), getFinalContent());
	}

	/**
	 * Sets the content format; <code>null</code> means unspecified.
	 */
	public void setContentFormat(NewContentEntry.ContentFormat contentFormat)
	{
		if (contentFormat == null)
			contentFormat = NewContentEntry.ContentFormat.UNSPECIFIED;
		this.contentFormat = contentFormat;
	}

	public final NewContentEntry.ContentFormat getContentFormat()
	{
		return contentFormat;
	}

	public final boolean isRichText()
	{
		// Only TEXT means plain text; UNSPECIFIED and every other format count as rich.
		if (getContentFormat() == NewContentEntry.ContentFormat.TEXT)
			return false;

		return true;
	}

	public final boolean isPlainText()
	{
		return !isRichText();
	}

	protected final void initContentFormat(final NewContentEntry.ContentFormat contentFormat)
	{
		// Unlike setContentFormat, this stores null as given; isRichText() still treats null as
		// rich text.
		this.contentFormat = contentFormat;
	}

	protected abstract EntryRecordProcessor.Result processRecord(final R record);

	/**
	 * @return A debugging/error-message description of the new entry
	 */
	protected abstract String debugDescription();

	/**
	 * Wrapper method to ensure that all record setup is done.
	 */
	private final void setupRecord(final R record, final boolean preview) throws SubmitException
	{
		// Make sure basic necessary fields are set up
		setRecordFieldsBasic(record, preview);

		// Set up published, hidden, erased
		setRecordFieldsStatus(record);

		// Make sure content is set in record
		setRecordFieldsContent(record);

		// Finally, set up any optional fields with setters
		setRecordFieldsOther(record);
	}

	/**
	 * Checks that {@link #isSubmitted()} returns <code>true</code>.
	 * 
	 * @throws IllegalStateException
	 *                                   if {@link #isSubmitted()} does not return <code>true</code>
	 */
	protected final void checkSubmitCompletedX() throws IllegalStateException
	{
		if (!isSubmitted())
			throw new IllegalStateException("Submission not yet completed.");
	}
}
