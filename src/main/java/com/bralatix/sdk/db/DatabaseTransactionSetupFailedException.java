package com.bralatix.sdk.db;

/**
 * A DatabaseTransactionSetupFailedException gets thrown in the event that setting up a database transaction goes
 * irreparably wrong.
 */
public final class DatabaseTransactionSetupFailedException extends TractionDatabaseRuntimeException {

	/**
	 * Keep this fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -6665737563022722818L;

	/**
	 * Provides the usual four exception constructors, which delegate to the superclass.
	 */
	public DatabaseTransactionSetupFailedException() {
	}

	public DatabaseTransactionSetupFailedException(String message) {
		super(message);
	}

	public DatabaseTransactionSetupFailedException(Throwable cause) {
		super(cause);
	}

	public DatabaseTransactionSetupFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
