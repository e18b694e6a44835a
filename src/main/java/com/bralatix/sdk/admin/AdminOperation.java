package com.bralatix.sdk.admin;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.JournalOperation;

/**
 * Admin operations cannot be nested; submit rejects a call made inside another AdminOperation.
 */
public interface AdminOperation<T, X extends AdminOperationException> extends JournalOperation<T, X> {

	/**
	 * This method submits operation to the journaling class. See {@link JournalOperation#submit()}.
	 *
	 * @throws X with specific execution error condition encoded in the exception class.
	 * @throws AuthenticationException if unauthenticated or incorrect authentication.
	 * @throws IllegalStateException if invoked in the scope of existing (nested) <code>AdminOperation</code>
	 */
	@Override
	T submit() throws X, AuthenticationException,IllegalStateException;
}
