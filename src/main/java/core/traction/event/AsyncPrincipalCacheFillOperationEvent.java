/*
 * Base for principal cache fill events, carrying the freshness that was requested and the times
 * the fill started and finished.
 */
package core.traction.event;

import java.util.Date;
import java.util.Objects;

public abstract class AsyncPrincipalCacheFillOperationEvent {

	
	
	private final Date requestedFreshness;
	
	
	
	private final Date started;
	
	
	private final Date finished;
	
	
	/**
	 * Each argument must be non-null; a null raises NullPointerException with that argument's name
	 * as the message. The Date objects are stored and later returned as given, not copied.
	 */
	public AsyncPrincipalCacheFillOperationEvent(Date requestedFreshness, Date started, Date finished) {
		Objects.requireNonNull(requestedFreshness, "requested freshness");
		Objects.requireNonNull(started, "started");
		Objects.requireNonNull(finished, "finished");
		
		this.requestedFreshness = requestedFreshness;
		this.started = started;
		this.finished = finished;
	}
	

	
	public final Date getRequestedFreshness() {
		return this.requestedFreshness;
	}
	
	
	
	
	
	public final Date getTimeStarted() {
		return this.started;
	}
	
	
	
	
	
	public final Date getTimeFinished() {
		return this.finished;
	}
}
