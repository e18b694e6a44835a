package core.traction.event;

import java.util.Date;

/**
 * 
 * Posted as an event following a successful one-time initialization of a new 
 * PrincipalCache, asynchronously via the Traction Events framework.<BR>
 *
 */
public final class AsyncPrincipalCacheInitializeEvent extends AsyncPrincipalCacheFillOperationEvent {

	
	
	/**
	 * Carries the freshness requested and the start and finish times of the first fill.
	 */
	public AsyncPrincipalCacheInitializeEvent(Date requestedFreshness, Date started, Date finished) {
		super(requestedFreshness, started, finished);
	}
}
