package core.traction.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalOperation;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.util.OperationRegistration;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.util.shutdown.OperationTracker;

import tsi.sdk.Context_;

/**
 * Lifecycle: submit once, run preProcess, check and performOperation, then post-process, clean up
 * and fire events. Cancelling or a second submit throws error code 3.
 */
public abstract class AbstractJournalOperation<T, X extends TractionException> implements JournalOperation<T, X>
{
	private boolean cancelled = false;
	private boolean submitted = false;
	private boolean succeeded = false;
	private T submitResult;
	
    protected final Context_ ctx;

    protected AbstractJournalOperation(final Context_ ctx)
    {
        this.ctx = ctx;
    }

	@Override
	public final Context getContext() {
		return ctx;
	}

	@Override
	public final T getResult()
	{
		return submitResult;
	}

	@Override
	public final void setCancelled(boolean cancelled)
	{
		this.cancelled = cancelled;
	}

	/**
	 * Submitted with a null result reads as IN_PROGRESS, so subclasses must call setSubmitResult
	 * with a non-null value to report success or failure.
	 */
	@Override
	public final SubmissionStatus getSubmissionStatus()
	{
		if (cancelled)
			return SubmissionStatus.CANCELLED;
		if (!submitted)
			return SubmissionStatus.WAITING;
		else if (submitResult == null)
			return SubmissionStatus.IN_PROGRESS;
		else
		{
			if (succeeded)
				return SubmissionStatus.SUBMIT_SUCCEEDED;
			else
				return SubmissionStatus.SUBMIT_FAILED;
		}
	}
	
	/**
	 * The tracker registration stays open across processing and post-processing, and closes even
	 * on failure.
	 */
	protected final void submit_() throws AuthenticationException, X
	{
		if (isCancelled())
			throw newException("This operation has been cancelled.", 3);

		if (isSubmitted())
			throw newException("This new record has already been submitted.", 3);
		
		try (final OperationRegistration reg =
				getOperationTracker().getOperationRegistration(toString()))
		{
			process();
			onSuccessfulProcess();
		}
	}

	protected abstract OperationTracker getOperationTracker();
	
	/**
	 * Cleanup and event firing still run if postProcess fails, and their own errors are only
	 * logged. The first postProcess error is rethrown afterwards; the cast assumes it is a
	 * RuntimeException.
	 */
	private final void onSuccessfulProcess()
	{
        Exception exceptionDuringPostProcess = null;
        try {
            postProcess();
        } catch (final Exception e) {
            Debug.logError(e, getClass().getName()+" post-processsing failed");
            exceptionDuringPostProcess = e;
        }

        // We want to clean up and fire events even if there were exceptions during post-processing
        safeCleanup();
        safeFireEvents();
        
        // We're once again going to output only the original exception to
        // prevent junk exceptions that occurred subsequently from cluttering the
        // output.
        if (exceptionDuringPostProcess != null)
            throw (RuntimeException) exceptionDuringPostProcess;
	}

	/**
	 * Subclasses should override this to create a new X with the supplied message
	 * and error code.
	 *
	 * @param message the message for the new exception
	 * @param errorCode the error code for the new exception
	 * @return a new X
	 */
	protected abstract X newException(String message, int errorCode);

	/**
	 * Runs the operation with security checks, logging any exception and
	 * rethrowing it as the result of fatalException.
	 */
	private final void process() throws AuthenticationException, X
	{
		// Every failure, including failed checks, is logged and replaced by whatever
		// fatalException builds, so callers only see X.
		try
		{
			preProcess();
			check(true);
			performOperationWithStats();
		}
		catch (final Exception e)
		{
			Debug.logError(e, getClass().getName()+" processing failed");
			throw fatalException(e);
		}
	}
	
    private final void safeCleanup()
    {
        try
        {
            cleanup();
        }
        catch (final Exception e)
        {
            Debug.logSevere(e, "An unexpected exception was encountered while attempting to clean up after performing this admin operation.");
        }
    }
    
    /**
     * Tell all the listeners for this operation's events that this
     * operation completed.
     */
    private final void safeFireEvents()
    {
        try
        {
            fireEvents();
        }
        catch (final Exception e)
        {
            Debug.logSevere(e, "An unexpected exception was encountered while attempting to fire events to notify event listeners of this admin operation.");
        }
    }
    
    protected abstract void cleanup();

	protected abstract void fireEvents();

	protected abstract void preProcess();

	protected abstract void check(boolean checkSecurity) throws AuthenticationException, X;
	
	/**
	 * Submitted is set in finally, so a failed performOperation still blocks resubmission. The
	 * stats counter and meter are always closed.
	 */
	private final void performOperationWithStats() throws X
	{
		final long start = getStatsCounter().enter();
		final long meter = getMeter().start();
		try
		{
			performOperation();
		}
		finally
		{
			getStatsCounter().exit(start);
			getMeter().end(meter);
			submitted = true;
		}
	}
	
	protected abstract void performOperation() throws X;

	protected abstract void postProcess();

	protected abstract Stats.Counter getStatsCounter();

	protected abstract Meter getMeter();

	protected abstract X fatalException(Exception e);

	/**
	 * Same flow as submit_, but with security checks skipped and without tracker registration.
	 */
	protected final void submitWithNoSecurity_() throws X
	{
		if (isCancelled())
			throw newException("This operation has been cancelled.", 3);

		if (isSubmitted())
			throw newException("This new record has already been submitted.", 3);
		
		processWithNoSecurity();
        onSuccessfulProcess();
	}
	
	private final void processWithNoSecurity() throws X
	{
		try
		{
			preProcess();
			check(false);
			performOperationWithStats();
		}
		catch (final Exception e)
		{
           e.printStackTrace(Debug.log);
            
			throw fatalException(e);
		}
	}

	protected final void setSubmitResult(final T submitResult, final boolean succeeded)
	{
		this.submitResult = submitResult;
		this.succeeded = succeeded;
	}

}
