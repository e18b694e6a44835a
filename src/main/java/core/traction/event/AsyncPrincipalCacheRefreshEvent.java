package core.traction.event;

import java.util.Date;

/**
 * 
 * Posted as an event following a successful refresh of the 
 * PrincipalCache data, asynchronously via 
 * the Traction Events framework.<BR>
 *
 */
public final class AsyncPrincipalCacheRefreshEvent extends AsyncPrincipalCacheFillOperationEvent {

	
	
	/**
	 * Carries the freshness requested and the start and finish times of this refresh.
	 */
	public AsyncPrincipalCacheRefreshEvent(Date requestedFreshness, Date started, Date finished) {
		super(requestedFreshness, started, finished);
	}
}
