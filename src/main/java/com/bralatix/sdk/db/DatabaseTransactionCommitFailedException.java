package com.bralatix.sdk.db;

/**
 * A DatabaseTransactionCommitFailedException gets thrown in the event that {@link java.sql.Connection#commit()} or
 * similar operations on a database transaction go irreparably wrong.
 */
public final class DatabaseTransactionCommitFailedException extends TractionDatabaseRuntimeException {

	/**
	 * Keep this fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -8350966357600774678L;

	/**
	 * Provides the usual four exception constructors, which delegate to the superclass.
	 */
	public DatabaseTransactionCommitFailedException() {
	}

	public DatabaseTransactionCommitFailedException(String message) {
		super(message);
	}

	public DatabaseTransactionCommitFailedException(Throwable cause) {
		super(cause);
	}

	public DatabaseTransactionCommitFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
