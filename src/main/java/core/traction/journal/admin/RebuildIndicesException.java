/*
 * Exception type for failures while rebuilding indices, with a factory that turns any throwable
 * into one.
 */
package core.traction.journal.admin;

import com.bralatix.sdk.TractionException;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class RebuildIndicesException extends TractionException {
	private static final long serialVersionUID = -4961051258177976729L;

	public RebuildIndicesException() {
		super();
	}

	public RebuildIndicesException(String message) {
		super(message);
	}

	public RebuildIndicesException(String message, Throwable cause) {
		super(message, cause);
	}

	public RebuildIndicesException(Throwable cause) {
		super(cause);
	}

	/**
	 * Returns e itself if it is already of this type; otherwise, when e has a distinct root cause,
	 * recurses on it, so that root is returned as is if of this type and wrapped if not.
	 */
	public static final RebuildIndicesException fromException(Throwable e) {
		if (e instanceof RebuildIndicesException) {
			return (RebuildIndicesException) e;
		} else {
			Throwable rootCause = ExceptionUtils.getRootCause(e);
			if ((rootCause == null) || (rootCause == e)) {
				return new RebuildIndicesException(e);
			} else {
				return fromException(rootCause);
			}
		}
	}
}
