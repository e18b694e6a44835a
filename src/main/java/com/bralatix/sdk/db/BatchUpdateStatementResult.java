package com.bralatix.sdk.db;

/**
 * A {@link StatementResult} representing the result of an update SQL statement that was sent in as a batch.
 */
public interface BatchUpdateStatementResult extends StatementResult {

	/**
	 * The result status codes, if they were obtained
	 * @return the codes or an empty array
	 */
	public int[] getResultStatusCodes();
}
