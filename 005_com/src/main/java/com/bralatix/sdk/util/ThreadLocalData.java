package com.bralatix.sdk.util;

import com.bralatix.sdk.RequestInterruptedException;
import com.bralatix.sdk.RequestTimeoutException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.SLF4JMDCImpl;

import java.time.ZoneId;
import java.util.Objects;
import java.util.TimeZone;

/**
 * The SDK's thread-local data provider.  Set provider via {@link
 * #init(ThreadLocal)}.
 */
public abstract class ThreadLocalData {

    /**
     * Volatile so threads see the provider once init has set it.
     */
    private static volatile ThreadLocal<ThreadLocalData> localData;

    /**
     * Only the first call takes effect; later ones just warn and keep the existing provider.
     */
    protected static final synchronized void init(
            final ThreadLocal<ThreadLocalData> useLocalData) {

        if (localData == null) {
            // A null provider is rejected only on the first call, before anything is stored.
            Objects.requireNonNull(
                useLocalData,
                "ThreadLocalData ThreadLocal");

            localData = useLocalData;
        }
        else {
            // Warns to standard error when Debug.err is null, otherwise through the logger.
            if (Debug.err == null) {
                Debug.formatWarning(
                    Debug.sysErrPrintWriter,
                    "ThreadLocalData ThreadLocal already initialized"
                );
            }
            else {
                Debug.logWarning(
                    "ThreadLocalData ThreadLocal already initialized");
            }
        }
    }

    /**
     * Throws NullPointerException if init has not yet been called.
     */
    public static ThreadLocalData data() {
        return localData.get();
    }

    /**
     * Every static accessor below forwards to the current thread's data instance and needs init to
     * have run first.
     */
    public static TractionLocale getLocale() {
        return data().get_locale();
    }

    /**
     * Sets the thread's locale.  Intended usage is:
     *
     * <pre>
     * final TractionLocale oldLocale = ThreadLocalData.setLocale(locale);
     *
     * try {
     *     // ...
     * }
     * finally {
     *     ThreadLocalData.setLocale(oldLocale);
     * }
     * </pre>
     *
     * @param locale    the locale to set
     * @return          the locale that was set before the call
     *
     * @see #getLocale()
     */
    public static TractionLocale setLocale(
            final TractionLocale locale) {

        // Returns the old value so the caller can restore it in a finally block.
        return data().set_locale(locale);
    }

    public static TimeZone getTimeZone() {
        return data().get_timezone();
    }

    /**
     * Gets the thread's time zone as a {@link ZoneId}.
     *
     * @return  see above
     */
    public static final ZoneId getZoneId() {
        // Converts the thread's TimeZone to the java.time equivalent.
        return getTimeZone().toZoneId();
    }

    /**
     * Sets the thread's time zone.  Intended usage is:
     *
     * <pre>
     * final TimeZone oldTimeZone = ThreadLocalData.setTimeZone(timezone);
     *
     * try {
     *     // ...
     * }
     * finally {
     *     ThreadLocalData.setTimeZone(oldTimeZone);
     * }
     * </pre>
     *
     * @param timezone      the time zone to set
     * @return              the time zone that was set before the call
     *
     * @see #getTimeZone()
     */
    public static TimeZone setTimeZone(
            final TimeZone  timezone) {

        return data().set_timezone(timezone);
    }

    public static void updateLocale() {
        data().update_locale();
    }

    public static final long getMasterStartTime() {
        return data().get_master_start_time();
    }

    public static final void initMasterStartTime() {
        data().init_master_start_time();
    }

    public static final boolean isDraftPreviewMode() {
        return data().get_draft_preview_mode();
    }

    public static final void setDraftPreviewMode(
            final boolean isDraftPreviewMode) {

        data().set_draft_preview_mode(isDraftPreviewMode);
    }

    /**
     * Gets the SDL stack for the thread.
     *
     * @return  the SDL stack to use
     */
    public static final String getSdlStack() {
        return data().get_sdl_stack();
    }

    /**
     * Sets the SDL stack for the thread.
     *
     * @param stack the stack to use
     */
    public static final void setSdlStack(
            final String stack) {

        data().set_sdl_stack(stack);
    }

    /**
     * @return  {@code true} if hidden articles should be included in queries,
     *          else {@code false}
     */
    public static final boolean includeHiddenArticles() {
        return data().get_include_hidden_articles();
    }

    /**
     * @param includeHiddenArticles {@code true} if hidden articles should be
     *                              included in queries, else {@code false}
     */
    public static final void setIncludeHiddenArticles(
            final boolean includeHiddenArticles) {

        data().set_include_hidden_articles(includeHiddenArticles);
    }

    /**
     * Setting to enforce request timeout for the current thread, using the
     * default timeout duration.
     *
     * @param enforceTimeout    whether to enforce timeout
     */
    public static final void setEnforceRequestTimeout( boolean enforceTimeout )
    {
        // Long.MIN_VALUE is passed as the timeout when only the flag is given.
        setEnforceRequestTimeout( enforceTimeout, Long.MIN_VALUE );
    }

    /**
     * Setting to enforce request timeout for the current thread, with
     * specifiable timeout duration.
     *
     * @param enforceTimeout            whether to enforce timeout
     *
     * @param requestTimeoutMillis      the timeout in milliseconds
     */
    public static final void setEnforceRequestTimeout( boolean enforceTimeout,
                                                       long requestTimeoutMillis ) {
        data().set_enforce_request_timeout( enforceTimeout, requestTimeoutMillis );
    }

    /**
     * Sets the duration after which a request is timed out.
     *
     * @param requestTimeoutMillis  request timeout duration in milliseconds
     */
    public static final void setRequestTimeoutDuration( long requestTimeoutMillis )
    {
        data().set_request_timeout_duration( requestTimeoutMillis );
    }

    /**
     * Setting to enforce request interrupt for the current thread
     *
     * @param enforceInterrupt      whether to enforce interrupts
     */
    public static final void setEnforceRequestInterrupt( boolean enforceInterrupt ) {
        data().set_enforce_request_interrupt(enforceInterrupt);
    }

    /**
     * Checks if the request is to be timed out and throws
     * {@link RequestTimeoutException} if it is to be timed out.
     *
     * @throws RequestTimeoutException when a request has been timed out
     */
    public static final void checkForRequestTimeout() throws RequestTimeoutException {
        // Throws only for the calling thread's own request.
        data().check_for_request_timeout();
    }

    /**
     * Checks if the request is to be interrupted and throws
     * {@link RequestInterruptedException} if it is to be interrupted.
     *
     * @throws RequestInterruptedException when a request has been interrupted
     */
    public static final  void checkForRequestInterrupt() throws RequestInterruptedException {
        data().check_for_request_interrupt();
    }

    /**
     * Checks if the request is to be timed out or interrupted and throws an
     * appropriate {@link RequestTimeoutException} or
     * {@link RequestInterruptedException}.
     *
     * @throws RequestTimeoutException when a request has been timed out
     * @throws RequestInterruptedException when a request has been interrupted
     */
    public static final void checkForRequestTimeoutOrInterrupt() throws RequestTimeoutException,
                                                                        RequestInterruptedException {
        // Combines the timeout and interrupt checks in a single call.
        data().check_for_request_timeout_or_interrupt();
    }

    public static final String getUserName() {
        return data().get_user_name();
    }

    public static final BootstrapConfiguration getBootstrapConfiguration() {
        return data().get_bootstrap_configuration();
    }

    public static final boolean isWebDAVRequest() {
        return data().is_webdav_request();
    }

    /**
     * Gets the thread's Map Diagnostic Context to use for logging requests.
     * Initializes the MDC if necessary.
     *
     * @return  the MDC
     */
    public static final SLF4JMDCImpl getOrInitMDC() {
        // Creates the MDC on first call; getMDC does not create it.
        return data().get_or_init_mdc();
    }

    /**
     * Gets the thread-local MDC without initializing it.
     *
     * @return  the thread-local MDC
     */
    public static final SLF4JMDCImpl getMDC() {
        return data().get_mdc();
    }

    public static final void addStatusDetails( Object statusDetails ) {
        data().add_status_details( statusDetails );
    }

    public static final void removeStatusDetails() {
        data().remove_status_details();
    }

    public static final String getThreadStatusDetails() {
        return data().get_status_details();
    }

    /**
     * @return <code>true</code> iff in fast mode for the current thread,
     *         <code>false</code> otherwise.
     */
    public static final boolean inFastMode() {
        return data().in_fast_mode();
    }

    /**
     * Starts fast mode for the current thread.
     *
     * @return  a "resource" that must be {@link Resource#free() freed} after
     *          fast mode has been executed
     */
    public static final Resource startFastMode() {
        // The returned Resource must be freed, e.g. in a finally block, to end fast mode.
        return data().start_fast_mode();
    }

    /**
     * Subclasses hold the per-thread state; the public static methods above are the only callers.
     */
    protected abstract TractionLocale get_locale();

    protected abstract TractionLocale set_locale(final TractionLocale locale);

    protected abstract void update_locale();

    protected abstract TimeZone get_timezone();

    protected abstract TimeZone set_timezone(final TimeZone timezone);

    protected abstract void update_timezone();


    protected abstract void init_master_start_time();

    protected abstract long get_master_start_time();

    protected abstract void set_enforce_request_timeout( boolean enforceTimeout, long requestTimeoutMillis );

    protected abstract void set_request_timeout_duration( long requestTimeoutMillis );

    protected abstract void set_enforce_request_interrupt( boolean enforceInterrupt );

    protected abstract void check_for_request_timeout() throws RequestTimeoutException;

    protected abstract void check_for_request_interrupt() throws RequestInterruptedException;

    protected abstract void check_for_request_timeout_or_interrupt() throws RequestTimeoutException,
                                                                            RequestInterruptedException;

    protected abstract boolean get_draft_preview_mode();

    protected abstract void set_draft_preview_mode( boolean draftPreviewMode );

    protected abstract boolean get_include_hidden_articles();

    protected abstract void set_include_hidden_articles(
        boolean includeHiddenArticles);

    protected abstract String get_sdl_stack();

    protected abstract void set_sdl_stack( String sdlStack );

    protected abstract String get_user_name();

    protected abstract BootstrapConfiguration get_bootstrap_configuration();

    protected abstract boolean is_webdav_request();

    protected abstract SLF4JMDCImpl get_or_init_mdc();

    protected abstract SLF4JMDCImpl get_mdc();

    protected abstract void add_status_details( Object statusDetails );

    protected abstract void remove_status_details();

    /**
     * Unlike the other hooks this one is public.
     */
    public abstract String get_status_details();

    protected abstract boolean in_fast_mode();

    protected abstract Resource start_fast_mode();
}
