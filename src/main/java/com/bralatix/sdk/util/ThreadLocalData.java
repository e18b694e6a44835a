/*
 * Gives static access to one state object per thread: each public static method fetches the
 * current thread's object with data() and forwards to a matching protected abstract method that a
 * subclass implements. The subclass supplies the ThreadLocal once through init, which must happen
 * before any accessor runs. That ThreadLocal must yield an object for every calling thread, since
 * each accessor calls a method on data() directly. Callers therefore never hold the instance:
 * locale, time zone, request-timeout flags, status details, MDC and resource streams all resolve
 * against whichever thread makes the call.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.http.RequestInterruptedException;
import com.bralatix.sdk.http.RequestTimeoutException;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;
import com.bralatix.sdk.util.log.SLF4JMDCImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.time.ZoneId;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Static methods here share one ThreadLocal; each thread's instance holds that thread's values, so
 * an instance should only be used from the thread it was fetched for.
 */
public abstract class ThreadLocalData
{
    /**
     * Volatile so a thread calling data() without locking sees the ThreadLocal published by the
     * synchronized init; it stays null until init succeeds, and any accessor called before then
     * throws NullPointerException.
     */
    private static volatile ThreadLocal< ThreadLocalData > localData ;

    /**
     * Subclasses should call this to initialize the static ThreadLocalData object.
     * Calls after the first are ignored apart from logging a warning (i.e. non-fatal).
     */
    protected static final synchronized void init( ThreadLocal< ThreadLocalData > useLocalData )
    {
        // The first call with a non-null argument wins. A null first argument throws from
        // requireNonNull and leaves the field null, so a later call can still set it. Later calls
        // keep the first ThreadLocal and only warn, through Debug.sysErrPrintWriter while
        // Debug.err is null and otherwise through Debug.logWarning.
        if ( localData == null )
            localData = Objects.requireNonNull( useLocalData, "ThreadLocalData ThreadLocal" ) ;
        else if ( Debug.err == null )
            Debug.formatWarning( Debug.sysErrPrintWriter, "ThreadLocalData ThreadLocal already initialized" ) ;
        else
            Debug.logWarning( "ThreadLocalData ThreadLocal already initialized" ) ;
    }

    /**
     * Retrieves the current thread's ThreadLocalData object from its ThreadLocal.
     */
    public static ThreadLocalData data()    { return localData.get() ; }

    public static TractionLocale getLocale() { return data().get_locale() ; }
    /**
     * The result is whatever the subclass's set_locale returns; this method adds nothing to it.
     */
    public static TractionLocale setLocale( TractionLocale locale ) { return data().set_locale( locale ) ; }
    
    public static TimeZone getTimeZone() { return data().get_timezone() ; }
    /**
     * Convenience method to avoid having to always remember to call {@code getTimeZone().toZoneId}.
     * @see TimeZone#toZoneId
     */
    public static final ZoneId getZoneId() { return getTimeZone().toZoneId() ; }
    /**
     * The result is whatever set_timezone returns. getZoneId reads the zone through getTimeZone,
     * so it reflects any change made here on the same thread.
     */
    public static TimeZone setTimeZone( TimeZone timezone ) { return data().set_timezone( timezone ) ; }

    /** The transformer from HTML to plain text (the configured "cleanhtml2text" transformer). */
    public static Transformer getPlainTextXformer() { return Transformer.htmlToTextOnly() ; }

    /**
     * Locale recalculation is entirely up to the subclass's update_locale; the thread's locale is
     * not passed in or returned.
     */
    public static void updateLocale()
    {
        data().update_locale() ;
    }

    /**
     * The master start time is per thread: initMasterStartTime sets it in the calling thread's
     * object, and getMasterStartTime on another thread reads that thread's own value.
     */
    public static final long getMasterStartTime() { return data().get_master_start_time() ; }
    public static final void initMasterStartTime() { data().init_master_start_time() ; }

    /**
     * @see #setDraftPreviewMode
     */
    public static final boolean isDraftPreviewMode() { return data().get_draft_preview_mode() ; }
    /**
     * @see #isDraftPreviewMode
     */
    public static final void setDraftPreviewMode( final boolean isDraftPreviewMode ) { data().set_draft_preview_mode( isDraftPreviewMode ) ; }

    /**
     * The stack value is held per thread as a plain String and passed through unchanged in both
     * directions.
     */
    public static final String getSdlStack() { return data().get_sdl_stack() ; }
    public static final void setSdlStack( String stack ) { data().set_sdl_stack( stack ) ; }

    /**
     * Whether to include hidden {@code Article}s.
     *
     * @see #setIncludeHiddenArticles
     */
    public static final boolean includeHiddenArticles() { return data().get_include_hidden_articles() ; }
    /**
     * Like the other setters, this changes only the calling thread's setting; other threads keep
     * their own.
     */
    public static final void setIncludeHiddenArticles( final boolean includeHiddenArticles )
    {
        data().set_include_hidden_articles( includeHiddenArticles ) ;
    }

    /**
     * Same as {@link #setEnforceRequestTimeout(boolean, long)} with {@code Long.MIN_VALUE} as the timeout duration.
     */
    public static final void setEnforceRequestTimeout( final boolean enforceRequestTimeout )
    {
        // The subclass's set_enforce_request_timeout decides how it treats Long.MIN_VALUE as a
        // duration.
        setEnforceRequestTimeout( enforceRequestTimeout, Long.MIN_VALUE ) ;
    }
    /**
     * @see #setRequestTimeoutDuration
     * @see #setEnforceRequestInterrupt
     */
    public static final void setEnforceRequestTimeout( final boolean enforceRequestTimeout, final long requestTimeoutMillis )
    {
        // Enabling enforcement and setting the duration go to the subclass in one call, so both
        // change together for this thread.
        data().set_enforce_request_timeout( enforceRequestTimeout, requestTimeoutMillis ) ;
    }

    /**
     * @see #setEnforceRequestTimeout
     */
    public static final void setRequestTimeoutDuration( final long requestTimeoutMillis )
    {
        data().set_request_timeout_duration( requestTimeoutMillis ) ;
    }

    /**
     * @see #setEnforceRequestTimeout
     */
    public static final void setEnforceRequestInterrupt( final boolean enforceRequestInterrupt )
    {
        data().set_enforce_request_interrupt( enforceRequestInterrupt ) ;
    }

    /**
     * Checks whether the request timeout for the current thread has passed.
     *
     * @throws RequestTimeoutException if the timeout has passed.
     */
    public static final void checkForRequestTimeout() throws RequestTimeoutException
    {
        // Long-running work on a request thread can call this between steps so that an expired
        // timeout stops it with RequestTimeoutException.
        data().check_for_request_timeout() ;
    }

    /**
     * Checks whether the request on the current thread has been interrupted.
     *
     * @see #setEnforceRequestInterrupt
     *
     * @throws RequestInterruptedException if the request has been interrupted.
     */
    public static final void checkForRequestInterrupt() throws RequestInterruptedException
    {
        data().check_for_request_interrupt() ;
    }

    /**
     * Checks for both a request timeout and a request interrupt.
     *
     * @see #checkForRequestTimeout
     * @see #checkForRequestInterrupt
     */
    public static final void checkForRequestTimeoutOrInterrupt() throws RequestTimeoutException, RequestInterruptedException
    {
        // A single forwarded call lets the subclass perform both checks in one pass; which
        // exception wins when both apply is decided there.
        data().check_for_request_timeout_or_interrupt() ;
    }

    public static final String getUserName() { return data().get_user_name() ; }

    public static final BootstrapConfiguration getBootstrapConfiguration() { return data().get_bootstrap_configuration() ; }

    /**
     * Returns whether this data belongs to a WEBDAV request.
     */
    public static final boolean isWebDAVRequest() { return data().is_webdav_request() ; }

    public static final SLF4JMDCImpl getMDC() { return data().get_mdc() ; }
    /**
     * Of the two MDC accessors, only getOrInitMDC is meant to create the MDC when it is absent;
     * getMDC returns whatever get_mdc holds.
     */
    public static final SLF4JMDCImpl getOrInitMDC() { return data().get_or_init_mdc() ; }
    /**
     * @see #removeStatusDetails
     * @see #getThreadStatusDetails
     */
    public static final void addStatusDetails( Object statusDetails ) { data().add_status_details( statusDetails ) ; }
    /**
     * @see #addStatusDetails
     */
    public static final void removeStatusDetails() { data().remove_status_details() ; }
    /**
     * @see #addStatusDetails
     */
    public static final String getThreadStatusDetails() { return data().get_status_details() ; }

    /**
     * @see #startFastMode
     */
    public static final boolean inFastMode() { return data().in_fast_mode() ; }
    /**
     * @see #inFastMode
     */
    public static final Resource startFastMode() { return data().start_fast_mode() ; }
    
    /**
     * Stream opening and its exceptions come entirely from the subclass, so the same URI can
     * resolve differently depending on the calling thread's state.
     */
    public static final InputStream getResourceInputStream( URI uri, NamedLogWriter log ) throws IOException, AuthenticationException, DocumentLoadFailedException { return data().getResourceInputStreamImpl( uri, log ) ; }
    public static final OutputStream getResourceOutputStream( URI uri, NamedLogWriter log ) throws IOException, AuthenticationException, DocumentLoadFailedException { return data().getResourceOutputStreamImpl( uri, log ) ; }

    /**
     * The abstract methods below are the per-thread hooks behind the static accessors; a subclass
     * stores the matching state in each instance its ThreadLocal returns.
     */
    protected abstract TractionLocale get_locale() ;
    protected abstract TractionLocale set_locale( TractionLocale locale ) ;
    protected abstract void update_locale() ;
    
    protected abstract TimeZone get_timezone() ;
    protected abstract TimeZone set_timezone( TimeZone timezone ) ;
    protected abstract void update_timezone() ;

    protected abstract void init_master_start_time() ;
    protected abstract long get_master_start_time() ;

    protected abstract void set_enforce_request_timeout( boolean enforceRequestTimeout, long requestTimeoutMillis ) ;
    protected abstract void set_request_timeout_duration( long requestTimeoutMillis ) ;
    protected abstract void set_enforce_request_interrupt( boolean enforceRequestInterrupt ) ;
    /**
     * The check methods signal a failed check by throwing rather than returning a flag, matching
     * the throws clauses of the static wrappers.
     */
    protected abstract void check_for_request_timeout() throws RequestTimeoutException ;

    protected abstract void check_for_request_interrupt() throws RequestInterruptedException ;
    protected abstract void check_for_request_timeout_or_interrupt() throws RequestTimeoutException, RequestInterruptedException ;

    protected abstract boolean get_draft_preview_mode() ;
    protected abstract void set_draft_preview_mode( boolean isDraftPreviewMode );

    protected abstract boolean get_include_hidden_articles() ;
    protected abstract void set_include_hidden_articles( boolean includeHiddenArticles ) ;

    protected abstract String get_sdl_stack() ;
    protected abstract void set_sdl_stack( String stack ) ;

    protected abstract String get_user_name() ;
    protected abstract BootstrapConfiguration get_bootstrap_configuration() ;

    protected abstract boolean is_webdav_request() ;
    protected abstract SLF4JMDCImpl get_or_init_mdc();
    protected abstract SLF4JMDCImpl get_mdc();
    protected abstract void add_status_details( Object statusDetails );
    protected abstract void remove_status_details();
    protected abstract boolean in_fast_mode() ;
    protected abstract Resource start_fast_mode() ;

    protected abstract String get_status_details() ;

    /**
     * Both stream hooks take the caller's NamedLogWriter, so the subclass can report loading to
     * the caller's log.
     */
    protected abstract InputStream getResourceInputStreamImpl( URI uri, NamedLogWriter log ) throws IOException, AuthenticationException, DocumentLoadFailedException ;
    protected abstract OutputStream getResourceOutputStreamImpl( URI uri, NamedLogWriter log ) throws IOException, AuthenticationException, DocumentLoadFailedException ;
}
