package core.traction.util.bootstrap;

import com.bralatix.sdk.TractionRuntimeException;

/**
 * Exception thrown when a rebuild is expected because the previous startup
 * requested it.
 *
 */
public final class FirstStartupAfterRequestedRebuildException extends TractionRuntimeException {
	/**
	 * Fixed serialVersionUID keeps the serialized form of this class stable.
	 */
	private static final long serialVersionUID = 7758109075878955761L;
}
