/*
 * Holds per-thread request state (user, servlet request and response, locale, time zone, timeout
 * and interrupt flags, logging context, a status-details stack and a fast-mode counter) behind the
 * base class's static API. A nested ThreadLocal subclass builds one instance per thread, numbered
 * in creation order, and initLocalDataType must install it before data_() can cast the base
 * class's data. The static methods delegate to the calling thread's instance; init also records it
 * in a thread-id registry so other threads can look it up, and onRequestEnded resets the fields
 * and drops that entry. Locale and time zone are computed lazily from the user and request, and
 * recomputed after either one changes. Resource streams are opened by URI scheme, mostly through
 * the request's Context.
 */
package tsi.util;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.ForbiddenException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.config.i18nFactory;
import com.bralatix.sdk.http.RequestInterruptedException;
import com.bralatix.sdk.http.RequestTimeoutException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;
import com.bralatix.sdk.util.log.SLF4JMDCImpl;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.sdk.LocalFile;
import core.traction.sdk.util.ExternalResourceCaptureTest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.EmptyStackException;
import java.util.Objects;
import java.util.Stack;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.apache.hc.client5.http.classic.methods.HttpGet;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.Context_;
import tsi.sdk.props.MasterPropStore;

public class ThreadLocalData_ extends ThreadLocalData
{

	/**
	 * 	Thread data factory.
	 */
	private static final class Provider extends ThreadLocal<ThreadLocalData>
	{

		/**
		 * Shared by every thread served by this provider; getAndIncrement hands out 0, 1, 2 and so
		 * on, so each new thread's instance gets the next number.
		 */
		private final AtomicInteger threadCount = new AtomicInteger(0);

		@Override
		protected synchronized final ThreadLocalData initialValue()
		{
			// Runs on a thread's first access; the constructor also copies the current server
			// timeout, so threads created before initRequestTimeoutDuration start with -1.
			return new ThreadLocalData_(threadCount.getAndIncrement());
		}

	}

	/*
	 * 	Registry
	 */

	private static final ConcurrentMap<Long, ThreadLocalData_> dataRegistry = new ConcurrentHashMap<>();

	/*
	 * 	Request timeout duration.
	 */

	private static volatile long serverConfiguredRequestTimeoutMs = -1;

	/*
	 * 	Static methods: registration and API
	 */

	public static final void initLocalDataType()
	{
		// data_() casts the base class's data to this type, so any instance not built by this
		// provider would fail that cast with ClassCastException.
		init(new Provider());
	}

	/**
	 * The method reference reads the user again on each get, so one supplier serves whichever
	 * thread calls it.
	 */
	public static final Supplier<? extends User_> getUserProvider() { return ThreadLocalData_::getUser; }

	/*
	 * 	Thread-to-data registry methods.
	 */

	private static final Long getRegistryId()
	{
		// The registry key is the calling thread's id, so init and onRequestEnded must run on the
		// same thread to add and remove the same entry.
		return Thread.currentThread().threadId();
	}

	public static final void init()
	{
		// Calling init twice on one thread only replaces the entry with the same object.
		dataRegistry.put(getRegistryId(), data_());
	}

	public static final ThreadLocalData_ getRegisteredData(long threadId)
	{
		// Returns null for a thread that never called init or has since ended its request.
		return dataRegistry.get(threadId);
	}

	/*
	 * 	Data management methods.
	 */

	public static final void onRequestEnded() { data_().on_request_ended(); }

	public static final User_ getUser() { return data_().get_user(); }

	public static final void setUser(User_ user) { data_().set_user(user); }

	public static final TsiServletRequest getRequest() { return data_().get_request(); }

	public static final void setRequestResponse(TsiServletRequest req, TsiServletResponse res)
		{ data_().set_request_response(req, res); }

	public static final TsiServletResponse getResponse() { return data_().get_response(); }

	/*
	 * 	Request timeout and bootstrap configuration
	 */

	public static final void initRequestTimeoutDuration() {
		// Only instances built after this call copy the new value in their constructor; existing
		// threads keep their own timeoutMs_ unless set_request_timeout_duration overrides it.
		serverConfiguredRequestTimeoutMs =
				ServerAdmin.getServerDataInterpreter().getRequestTimeoutMilliseconds();
	}

	/**
	 * With null, getI18nFactory can only fall back to the configuration manager.
	 */
	public static final void clearBootstrapConfiguration() { setBootstrapConfiguration(null); }

	public static final void setBootstrapConfiguration(BootstrapConfiguration bootstrapConfig)
	{
		// Stored on the calling thread's instance only; other threads are unaffected.
		data_().bootstrapConfig = bootstrapConfig;
	}

	/*
	 * 	Cached Value Access Methods
	 */

	public static final <T> T getThreadLocalCachedValue(String key, Class<T> type,
			NamedLogWriter log)
	{
		// Cached values live on the request, not on this thread object, so they go away with the
		// request.
		TsiServletRequest req = getRequest();

		if (req == null)
		{
			// A new exception is passed so the warning carries the caller's stack trace.
			Debug.logWarning(log, new IllegalStateException(),
					"Thread-local get should not be used unless there's a current request");

			return null;
		}

		// With a Context the value comes from its shared data; without one, from the request's own
		// internal state.
		return (req.ctx == null) ?
				req.getInternalRequestState().getValueSoft(key, type)
				:
				req.ctx.getSharedData().getSoft(key, type);
	}

	public static final <T> T getOrLoadThreadLocalCachedValue(String key, Class<T> type,
			Supplier<? extends T> creator, NamedLogWriter log)
	{
		TsiServletRequest req = getRequest();

		if (req == null)
		{
			Debug.logWarning(log, new IllegalStateException(),
					"Thread-local get-or-load should not be used unless there's a current request");

			// Without a request there is no cache: the creator runs on each such call and its
			// result is not kept.
			return creator.get();
		}

		// per-request cache if we don't have a Context
		return (req.ctx == null) ?
				req.getInternalRequestState().getOrSetValueSoft(key, type, creator)
				:
				req.ctx.getSharedData().getOrCreateAndPutSoft(key, type, creator);
	}

	/*
	 * 	Private static methods
	 */

	/*
	 * 	Static helper method: cast generic data to configuration-specific type.
	 */
	private static final ThreadLocalData_ data_()
		{ return ((ThreadLocalData_) ThreadLocalData.data()); }

	/*
	 * 	Data members
	 */

	private TimeZone timezone_ = null;
	private TractionLocale locale_ = null;
	private User_ user_ = null;
	private TsiServletRequest req_ = null;
	private TsiServletResponse res_ = null;
	/**
	 * Starts true and clearFields restores true, so each new or reset thread begins in
	 * draft-preview mode.
	 */
	private boolean isDraftPreviewMode_ = true;
	private String sdlStack_ = null;
	private boolean includeHiddenArticles_ = true;
	/**
	 * Creation-order number from Provider.threadCount, not the JVM thread id used as the registry
	 * key.
	 */
	private final int threadnum;
	/**
	 * Set by init_master_start_time; check_for_request_timeout measures elapsed time from it.
	 */
	private long master_start_time_ = 0;
	/**
	 * A value of zero or below turns the timeout check off even when enforcement is on.
	 */
	private long timeoutMs_;
	private boolean enforceTimeout_ = false;
	private boolean enforceInterrupt_ = false;
	private BootstrapConfiguration bootstrapConfig = null;
	private SLF4JMDCImpl mdc = null;
	private Stack<Object> statusDetailsStack = null;
	/**
	 * Nesting depth: each start_fast_mode adds one and each closed resource subtracts one.
	 */
	private int fastMode = 0;

	private ThreadLocalData_(int threadnum)
	{
		this.threadnum = threadnum;
		// clearFields never resets timeoutMs_, so a duration set during one request stays in force
		// for later requests on this thread.
		this.timeoutMs_ = serverConfiguredRequestTimeoutMs;
	}

	/*
	 * 	Helper methods
	 */
	public final int getThreadNumber() { return threadnum; }

	public final Context_ ctx()
	{
		// Null whenever no request is bound, which makes the stream methods below reject most
		// schemes.
		if (req_ == null) return null;

		return req_.ctx;
	}

	/*
	 * Data accessors / mutators
	 */

	@Override
	protected final TractionLocale get_locale()
	{
		// The first read after a reset, set_user or set_request_response recomputes the value from
		// the current user.
		if (locale_ == null) update_locale();
		return locale_;
	}

	@Override
	protected final TractionLocale set_locale(TractionLocale locale)
	{
		// Returns the raw previous field, which is null if it was never computed; this does not
		// call update_locale.
		final TractionLocale ret = locale_;
		locale_ = locale;

		return ret;
	}

	@Override
	protected final void update_locale()
	{
		// Without a user, the server default from the master property store; with one, the locale
		// from the user's cookie properties for the current request and response.
		if (user_ == null) locale_ = getServerDefaultLocale();
		else locale_ = getUserPreferredLocale();
	}

	@Override
	protected final TimeZone get_timezone()
	{
		if (timezone_ == null) update_timezone();
		return timezone_;
	}

	@Override
	protected final TimeZone set_timezone(TimeZone timezone)
	{
		// Returns the old zone when it changes and the current one when equal, so either way the
		// caller gets the value held before the call.
		if (!Objects.equals(timezone_, timezone))
		{
			final TimeZone oldZone = timezone_;
			timezone_ = timezone;

			return oldZone;
		}
		else return timezone_;
	}

	@Override
	protected final void update_timezone()
	{
		// Falls back to the JVM default zone when there is no user or when reading the user's zone
		// throws any exception.
		if (user_ == null) timezone_ = TimeZone.getDefault();
		else {
			try {
				timezone_ = user_.getUserDataInterpreter().getTimeZone();
			} catch (Exception e) {
				timezone_ = TimeZone.getDefault();
			}
		}
	}

	@Override
	protected final void init_master_start_time()
	{
		master_start_time_ = System.currentTimeMillis();
	}

	@Override
	protected final long get_master_start_time() { return master_start_time_; }

	@Override
	protected final void set_request_timeout_duration(long requestTimeoutMillis)
	{
		// Long.MIN_VALUE leaves the duration unchanged; any other value is raised to at least 1000
		// ms, so 250, 0 and -5 all become 1000.
		if (requestTimeoutMillis != Long.MIN_VALUE)
			timeoutMs_ = Math.max(1000L, requestTimeoutMillis);
	}

	@Override
	protected final void set_enforce_request_timeout(
			boolean enforceTimeout, long requestTimeoutMillis)
	{
		// The flag is set even when passing Long.MIN_VALUE leaves the duration unchanged.
		enforceTimeout_ = enforceTimeout;
		set_request_timeout_duration(requestTimeoutMillis);
	}

	@Override
	protected final void set_enforce_request_interrupt(boolean enforceInterrupt)
	{
		enforceInterrupt_ = enforceInterrupt;
	}

	@Override
	protected final void check_for_request_timeout() throws RequestTimeoutException
	{
		// If init_master_start_time was not called, the start is 0 and any enforced check trips at
		// once. Example: start 10000, timeout 5000, now 15001 gives 5001 > 5000 and throws; at now
		// 15000 it passes.
		if (enforceTimeout_ && timeoutMs_ > 0L)
		{
			final long now = System.currentTimeMillis();

			if ((now - master_start_time_) > timeoutMs_) throw new RequestTimeoutException();
		}
	}

	@Override
	protected final void check_for_request_interrupt() throws RequestInterruptedException
	{
		// Thread.interrupted clears the interrupt flag, so only the first check after an interrupt
		// throws; with enforcement off, the && stops before the flag is read and it stays set.
		if (enforceInterrupt_ && Thread.interrupted())
		{
			// A shutdown in progress gets the localized shutdown message; any other interrupt gets
			// the fixed text.
			if (Engine.shutdown.inShutdown())
			{
				throw new RequestInterruptedException(
					i18n.core("server_currently_shutting_down_message")
				);
			}
			else throw new RequestInterruptedException("Your requested has been interrupted.");
		}
	}

	@Override
	protected final void check_for_request_timeout_or_interrupt()
			throws RequestTimeoutException, RequestInterruptedException
	{
		// Timeout goes first, so an expired and interrupted request reports the timeout and leaves
		// the interrupt flag set.
		check_for_request_timeout();
		check_for_request_interrupt();
	}

	@Override
	protected final boolean get_draft_preview_mode() { return isDraftPreviewMode_; }

	@Override
	protected final void set_draft_preview_mode(boolean isDraftPreviewMode)
	{
		isDraftPreviewMode_ = isDraftPreviewMode;
	}

	@Override
	protected final boolean get_include_hidden_articles() { return includeHiddenArticles_; }

	@Override
	protected final void set_include_hidden_articles(boolean includeHiddenArticles)
	{
		includeHiddenArticles_ = includeHiddenArticles;
	}

	@Override
	protected final String get_sdl_stack() { return sdlStack_; }

	@Override
	protected final void set_sdl_stack(String stack) { sdlStack_ = stack; }

	@Override
	protected final String get_user_name()
	{
		final User_ user = get_user();

		// "-" marks a thread with no user.
		if (user == null) return "-";
		else return user.getName();
	}

	protected final User_ get_user() { return user_; }

	protected final TsiServletRequest get_request() { return req_; }

	protected final TsiServletResponse get_response() { return res_; }

	@Override
	protected final BootstrapConfiguration get_bootstrap_configuration()
	{
		return bootstrapConfig;
	}

	@Override
	protected boolean is_webdav_request()
	{
		final TsiServletRequest req = get_request();

		if (req == null) return false;

		// Only the request's internal-WebDAV flag counts here.
		if (req.isInternalWebdavRequest()) return true;

		return false;
	}

	@Override
	protected final SLF4JMDCImpl get_or_init_mdc()
	{
		// Created once per request; clearFields drops it so the next request gets a new one.
		if (mdc == null) mdc = SLF4JMDCImpl.createInstance();
		return mdc;
	}

	@Override
	protected final SLF4JMDCImpl get_mdc() { return mdc; }

	@Override
	protected final void add_status_details(Object statusDetails)
	{
		// Null is rejected here so get_status_details can call toString on the top entry without a
		// check.
		Objects.requireNonNull(statusDetails, "status details");

		statusDetailsStack().push(statusDetails);
	}

	@Override
	protected final void remove_status_details()
	{
		try
		{
			// A stack that was never created is treated like an empty one; both end in a logged
			// warning, not an exception to the caller.
			if (statusDetailsStack == null) throw new EmptyStackException();

			statusDetailsStack.pop();
		}
		catch (EmptyStackException e)
		{
			Debug.logWarning(Debug.sdk, e, "Failed to remove status details");
		}
	}

	@Override
	protected final boolean in_fast_mode() { return fastMode != 0; }

	@Override
	protected final Resource start_fast_mode()
	{
		// A counter, not a flag: nested starts keep fast mode on until every returned resource is
		// closed.
		fastMode++;

		// Closing the returned resource calls stopFastMode on this same instance.
		return ResourceUtil.createResourceWithTaskOnClose(this::stopFastMode);
	}

	@Override
	protected final String get_status_details()
	{
		// Only the top entry is reported; an empty string when nothing is pushed.
		if (CollectionsUtil.isNullOrEmpty(statusDetailsStack)) return "";

		else return statusDetailsStack.peek().toString();
	}

	/*
	 * 	I/O control methods (implementations).
	 */

	@Override
	protected final InputStream getResourceInputStreamImpl(URI uri, NamedLogWriter log)
			throws IOException, AuthenticationException, DocumentLoadFailedException
	{
		// A null URI throws NullPointerException, and a URI without a scheme fails the not-blank
		// check.
		final String scheme = Objects.requireNonNull(uri, "URI").getScheme();
		StringUtil.checkNotBlankX(scheme, "scheme");

		final InputStream resourceInputStream;
		final Context_ ctx = ctx();

		// Every scheme branch but "data" reads through the Context, so only "data" needs none.
		if (ctx == null && !"data".equals(scheme)) throw new UnsupportedOperationException();

		switch (scheme)
		{
			case "data":
				resourceInputStream = UrlUtil.parseDataURI(uri, "unknown").getInputStream();
				break;
			case "http":
			case "https":
				resourceInputStream = getResourceInputStreamForHttp(uri, log);
				break;
			case "local":
				// local: the URI path is looked up as a journal file with the context's default
				// journal request.
				resourceInputStream = ctx.getJournal()
						.getFile(uri.getPath(), ctx.getDefaultJournalRequest()).getInputStream();
				break;
			case "file":
				// file: the URI path is opened as a LocalFile resolved against the context.
				resourceInputStream = LocalFile.createInstanceForFileResource(ctx, uri.getPath())
						.getInputStream();
				break;
			default:
				// Any other scheme, such as ftp, is rejected.
				throw new IllegalArgumentException(String.format("Unsupported scheme %s.", scheme));
		}


		return resourceInputStream;
	}

	@Override
	protected final OutputStream getResourceOutputStreamImpl(URI uri, NamedLogWriter log)
			throws IOException, ForbiddenException
	{
		final String scheme = Objects.requireNonNull(uri, "URI").getScheme();
		StringUtil.checkNotBlankX(scheme, "scheme");

		final Context_ ctx = ctx();
		// All output needs a Context, unlike input where data URIs need none.
		if (ctx == null) throw new UnsupportedOperationException();

		switch (scheme)
		{
		case "file":
			// Writing is allowed only when the context permits local file URLs and the path lies
			// in the engine's temp-file area; anything else throws ForbiddenException.
			if (ctx.canUseLocalFileUrls() && Engine.files.isTempFilePath(uri.getPath())) {
				return JavaFileUtil.getBufferedOutputStream(new File(uri));
			}
			throw new ForbiddenException();

		default:
			throw new IllegalArgumentException(String.format("Unsupported scheme %s.", scheme));
		}
	}

	/*
	 * 	Other private methods
	 */

	private final void on_request_ended()
	{
		// The ThreadLocal keeps this object for the thread's next request, so fields are reset
		// rather than the object discarded; threadnum and timeoutMs_ carry over.
		clearFields();

		// Uses the current thread's id, so this must run on the thread that called init.
		dataRegistry.remove(getRegistryId());
	}

	private final void clearFields()
	{
		timezone_ = null;
		locale_ = null;
		user_ = null;
		req_ = null;
		res_ = null;
		isDraftPreviewMode_ = true;
		sdlStack_ = null;
		includeHiddenArticles_ = true;
		master_start_time_ = 0;
		enforceTimeout_ = false;
		enforceInterrupt_ = false;
		bootstrapConfig = null;
		mdc = null;
		statusDetailsStack = null;
		fastMode = 0;
	}

	private final void clear_cookie_property_dependent_cached_values()
	{
		// Locale and time zone are the only cached values that depend on user and cookie
		// properties; nulling them makes the next getter recompute.
		locale_ = null;
		timezone_ = null;
	}

	private final TractionLocale getServerDefaultLocale()
	{
		// It's possible that we haven't read the property store yet...

		try
		{
			// Any RuntimeException here, such as a property store not yet read, falls back to the
			// i18n factory's default.
			return MasterPropStore.getDefaultUserDataInterpreter().getCookieDefaults().getLocale();
		}
		catch (RuntimeException e)
		{
			// If getI18nFactory throws IllegalStateException here, it propagates out of
			// get_locale.
			return getI18nFactory().getDefaultLocale();
		}
	}

	private final TractionLocale getUserPreferredLocale()
	{
		if (user_ == null) return getI18nFactory().getDefaultLocale();

		try
		{
			// Cookie properties depend on the request and response, which is why
			// set_request_response also clears the cached locale.
			return user_.getUserDataInterpreter()
					.getActualCookieProperties(req_, res_).getLocale();
		}
		catch (RuntimeException e)
		{
			return getI18nFactory().getDefaultLocale();
		}
	}

	private final i18nFactory getI18nFactory()
	{
		// The configuration manager wins once initialized; the bootstrap configuration is used
		// only before that, and with neither the call throws.
		if (ConfigurationManager.isInitialized())
			return ConfigurationManager.getI18nFactory();

		else if (bootstrapConfig != null) return bootstrapConfig.getI18nFactory();

		else throw new IllegalStateException(
				"Cannot locate an i18nFactory from which to retrieve the default locale."
		);
	}

	private final void set_user(User_ user)
	{
		user_ = user;

		// The next locale or time zone read recomputes from the new user.
		clear_cookie_property_dependent_cached_values();
	}

	private final void set_request_response(TsiServletRequest req, TsiServletResponse res)
	{
		req_ = req;
		res_ = res;

		clear_cookie_property_dependent_cached_values();
	}

	private final Stack<Object> statusDetailsStack()
	{
		// Created on first push and dropped by clearFields.
		if (statusDetailsStack == null) statusDetailsStack = new Stack<>();

		return statusDetailsStack;
	}

	private final void stopFastMode() { fastMode--; }

	private final InputStream getResourceInputStreamForHttp(URI uri, NamedLogWriter log)
			throws IOException
	{
		// URIs refused by the capture test end in the same IOException type as a missing resource.
		if (ExternalResourceCaptureTest.createInstance(ctx(), log).test(uri))
		{
			try {
				// Interruption while waiting on the request is wrapped so callers handle one
				// checked exception type.
				return ctx().getWebBrowser().requestStream(new HttpGet(uri)).getResponseBody();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		else throw new IOException(uri + " not found or not allowed.");
	}

}
