/*
 * Signals that server startup cannot go on, with an optional flag hinting that a rebuild may help.
 * BootstrapUtil passes the message and the flag to ServerAdmin.
 */
package core.traction.util.bootstrap;

import com.bralatix.sdk.TractionRuntimeException;

/** A CannotInitializeException indicates that the server cannot initialize,
 * optionally suggesting that a rebuild is needed.
 */

public final class CannotInitializeException extends TractionRuntimeException {

	private static final long serialVersionUID = 5139105726910692025L;

	/**
	 * Fixed at construction. The constructors without a rebuild argument leave it false, and
	 * getSuggestRebuild exposes it.
	 */
	private final boolean rebuild;

	public CannotInitializeException(final String msg, final Throwable e, final boolean rebuild) {
		super(msg, e);
		this.rebuild = rebuild;
	}

	public CannotInitializeException(final String msg, final Throwable e) {
		this(msg, e, false);
	}

	public CannotInitializeException(final Throwable e) {
		super(e);
		rebuild = false;
	}

	public CannotInitializeException(final String message, final boolean rebuild) {
		super(message);
		this.rebuild = rebuild;
	}

	public CannotInitializeException(final String message) {
		super(message);
		rebuild = false;
	}

	public final boolean getSuggestRebuild() {
		return rebuild;
	}
}
