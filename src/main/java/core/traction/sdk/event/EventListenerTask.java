package core.traction.sdk.event;

import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.http.client.wrappers.HttpHeaderCollection;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.server.RecursiveRequestUtil;
import core.traction.util.task.Taskable;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import tsi.config.ConfigurationManager;
import tsi.config.ListenerConfig;

/**
 * A task that runs a configured event listener on behalf of a recipient user,
 * with the listener's configured priority.
 */
public class EventListenerTask implements Taskable {
	
	/**
	 * The ID of the recipient user
	 */
	private final int targetUserId;
	
	/**
	 * The name of the listener to run
	 */
	private final String listenerName;
	
	/**
	 * The task processor priority
	 */
	private final int priority;
	
	/**
	 * The base URL to use when running the listener, not including any subsequently appended query parameters
	 */
	private final String baseUrl;
	
	/**
	 * The confirmation check to run for the given user to determine whether the listener should fire, or <code>null</code> for no check
	 */
	private final RunListenerAsUserConfirmationCheck confirmation;

	
	/*
	 * Prefix used when creating a 'derived' HTTP request header for an original request header
	 */
	private static final String HEADER_NAME_PREFIX_ORIGINAL = "original-";
	
	/**
	 * Generates the ID for an event listener task to be executed based on the provided listener config and recipient user
	 * @param listener The listener config
	 * @param user The task recipient user
	 * @return See above
	 */
	private static final String getRequestId(ListenerConfig listener, User_ user) {
		// Example: listener "mail" and user "bob" give "mail-bob".
		return listener.getName() + "-" + user.getName();
	}
	
	/**
	 * A <code>volatile</code> {@link CountDownLatch} instance that may be set
	 * before the listener run has started. This count down latch is then counted
	 * down using {@link CountDownLatch#countDown()} when the listener run has 
	 * completed, successfully or not.
	 */
	private volatile CountDownLatch countDownOnCompletion = null;
	
	/**
	 * The original HTTP headers included on the request
	 */
	private final HttpHeaderCollection headers;

	/**
	 * Context to pass to the event listener when running it
	 */
	private final EventContext eventContext;

	/**
	 * Constructs a new event listener task instance for the given listener and recipient user
	 * @param listener The listener to run
	 * @param user The recipient user
	 * @param baseurl Listener-specific URL to run, with no query parameters
	 * @param confirmation Additional (optional) confirmation to ensure the listener should fire, or <code>null</code>
	 * @param headers Headers to include on the event listener (implicit recursive server-to-server) request
	 * @param eventContext Context to pass to the event listener when running it
	 */
	public EventListenerTask(
			ListenerConfig listener, 
			User_ user, 
			String baseurl,
			RunListenerAsUserConfirmationCheck confirmation,
			HttpHeaderCollection headers,
			EventContext eventContext) {
		
		// Priority and name are copied at construction time; the listener config itself is looked
		// up again by name when the task runs.
		this.priority = listener.getPriority();
		this.listenerName = listener.getName();
		this.targetUserId = user.getId();
		this.baseUrl = baseurl;
		this.confirmation = confirmation;
		this.headers = headers;
		this.eventContext = eventContext;
	}
	
	/**
	 * Returns a string representation of this class
	 * @return See above
	 */
	@Override
	public final String toString() {
		return "EventListenerTask:" + listenerName + " for " + eventContext;
	}
	
	/*
	 * (non-Javadoc)
	 * @see core.traction.util.task.Taskable#getPriority()
	 */
	@Override
	public final int getPriority() {
		return priority;
	}

	/**
	 * Sets the countdown latch referenced by this instance
	 * @param countDownOnCompletion The count down latch
	 */
	public final void setCountDownLatch(CountDownLatch countDownOnCompletion) {
		this.countDownOnCompletion = countDownOnCompletion;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		try {
			runListenerRequestIfEnabled();
		} finally {
			// The finally block counts down even after a skip or failure, so waiters are released
			// no matter how the run ends.
			if (countDownOnCompletion != null) {
				countDownOnCompletion.countDown();
			}
		}
	}

	/**
	 * Runs the listener as the recipient user, if the listener is enabled and
	 * the user is not skipped by the confirmation check. Failures are logged.
	 */
	private final void runListenerRequestIfEnabled() {
		// Looked up by name at run time, so a listener disabled after queuing is skipped.
		final ListenerConfig listener = ConfigurationManager.getEventListenerFactory().getListenerConfig(listenerName);
		if (!listener.isEnabled()) {
			return;
		}
		// The user is loaded again by ID at run time, not taken from the constructor argument.
		final User_ user = Engine.atoms.getUser(targetUserId);
		if (shouldSkipForThisUser(user)) {
			return;
		}
		try {
			tryToRunListener(listener, user);
		} catch (Exception e) {
			// Errors are logged, not rethrown, so one failed recipient does not affect the others.
			Debug.logError(
					e, 
					"FAILED to run the event listener task as " + 
							user + " for notification of " + 
							eventContext.getEvent() + ", using " + listener);
		}
	}
	
	/**
	 * Returns <code>true</code> if the given user should be skipped for running
	 * this listener task because {@link #confirmation} is not <code>null</code>
	 * and applying it with the given user indicates that the listener should not fire.
	 * @param user User that will be processed for the task
	 * @return See above
	 */
	private final boolean shouldSkipForThisUser(User_ user) {
		
		// only skip if there is a confirmation check and it rejects the given user
		if (confirmation == null) {
			return false;
		}
		return !confirmation.checkRunListenerAsUser(user);
	}

	/**
	 * Attempts to run the listener for the given recipient user
	 * @param config Listener to run
	 * @param user Recipient user
	 */
	private final void tryToRunListener(ListenerConfig config, User_ user) {
		
		
		//
		// Build the full URL including query parameters specific to this listener
		// 
		final String fullUrl = getFullUrl(config);
		
		//
		// Allow an alternative User-Agent header to the default "mozilla" value
		//
		String useragent = config.getConfiguration().getProperty("User-Agent");
		// When the listener has no User-Agent property, "mozilla" is sent.
		if (useragent == null) {
			useragent = "mozilla";
		}
		HttpHeaderCollection listenerHeaders = HttpHeaderCollection.createEmptyInstance();
		listenerHeaders.add("User-Agent", useragent);
		
		//
		// Include the original headers from the enqueuing request on this request but prefix
		// their names to note that they were 'secondhand' headers on the event listener request
		// that enqueued this task
		// 
		if (headers != null) {
			// Example: an original "Cookie" header is sent as "original-Cookie"; a key with
			// several values adds several headers.
			for (HttpHeaderCollection.Header header : headers.all()) {
				listenerHeaders.add(
						HEADER_NAME_PREFIX_ORIGINAL + header.getName(), 
						header.getValue());
			}
		}
		
		Debug.event.println(
				"Running ", 
				config.getName(), 
				" listener for ", 
				eventContext, 
				" as ", 
				user, 
				" (request URL: ", 
				fullUrl, ")");
		// Runs synchronously on the task's thread, so the latch is counted down only after the
		// request returns.
		RecursiveRequestUtil.runRecursiveRequestInCurrentThread(
				getRequestId(config, user),
				fullUrl, 
				user, 
				listenerHeaders,
				eventContext);
	}

	/**
	 * Return the same URL as we currently have plus any query parameters specific to this listener
	 * @param config Listener
	 * @return URL
	 */
	private final String getFullUrl(final ListenerConfig config) {
		// Appends with '&' when the base URL already has a query. Example: "/a?x=1" becomes
		// "/a?x=1&event=...&listener=...".
		final char startQuery = baseUrl.indexOf('?') != -1 ? 
				'&' : 
					'?';
		// Map.of rejects null, so a null event or listener name throws here.
		final String queryParams = UrlUtil.getQueryString(
				Map.of(
						"event", 
						eventContext.getEvent(),
						"listener",
						config.getName()));
		return baseUrl + startQuery + queryParams;
	}
}
