package com.bralatix.sdk;

/**
 * X is the checked failure type that submit may throw in addition to AuthenticationException. This
 * lets each operation declare its own failure without widening the interface.
 */
public interface JournalOperation<T, X extends TractionException>
{
	Context getContext();

	T submit() throws AuthenticationException, X;

	/** enum where the constants represent the execution status of a given journal operation. */
	public static enum SubmissionStatus
	{
		/** The operation has yet to be submitted */
		WAITING,
		/** The operation was cancelled */
		CANCELLED,
		/** The operation is currently in progress (i.e. is executing) */
		IN_PROGRESS,
		/** The operation successfully executed */
		SUBMIT_SUCCEEDED,
		/** The operation was unable to be executed */
		SUBMIT_FAILED,
		/**
		 * The default methods below switch over these constants. A constant added here falls to
		 * their default branches and reads as false in all three.
		 */
		;
	}

	/**
	 * @return the status of this operation.
	 */
	SubmissionStatus getSubmissionStatus();

	/**
	 * The result of this operation. Typically this will be the {@code T} of the JournalOperation object — i.e. the
	 * same thing returned by {@code JournalOperation.submit()} — but the purpose of this method is to allow obtaining
	 * such a result after another Thread cancels execution of the operation, since in such a case the return from
	 * {@code JournalOperation.submit()} will almost certainly be null.
	 * <br>
	 * Note that this method will only return a non-null value if {@code JournalOperation.submit()} has been called
	 * (though not necessarily <i>in this thread</i>).
	 *
	 * @return the result of the operation if successful, otherwise null. This result MAY be null on success.
	 */
	T getResult();

	/**
	 * Cancel an operation that has not yet returned from the .submit() method. The operation should stop
	 * immediately. If possible any side effects of the process stopping in the middle of the operation should be
	 * reverted so the server is not left in an inconsistent state.
	 * @param isCancelled flag to set this operation's cancelled status to.
	 */
	void setCancelled(boolean isCancelled);

	/** @see #setCancelled(boolean) */
	default void cancel()
	{
		// Only ever sets true. Clearing the flag requires calling setCancelled(false) directly.
		setCancelled(true);
	}

	/** @return true if transaction has been cancelled */
	default boolean isCancelled()
	{
		// Derived only from getSubmissionStatus(), so this is true exactly when the status is
		// CANCELLED.
		switch (getSubmissionStatus())
		{
			case CANCELLED:
				return true;
			default:
				return false;
		}
	}

	/** @return true if the transaction has been successfully submitted *or* has failed on submission */
	default boolean isSubmitted()
	{
		// A failed submission also counts as submitted. Use wasSuccessful() to tell the outcomes
		// apart. WAITING, IN_PROGRESS and CANCELLED all report false.
		switch (getSubmissionStatus())
		{
			case SUBMIT_SUCCEEDED:
			case SUBMIT_FAILED:
				return true;
			default:
				return false;
		}
	}

	/** @return true if the transaction was successfully submitted */
	default boolean wasSuccessful()
	{
		// Only SUBMIT_SUCCEEDED reports true. A cancelled or still running operation is not
		// successful.
		switch (getSubmissionStatus())
		{
			case SUBMIT_SUCCEEDED:
				return true;
			default:
				return false;
		}
	}
}
