/*
 * Wraps the JDK HttpClient so that each response from send or an async send is tracked until its
 * body is read. Any body still unread when the client is closed or collected is drained, closed
 * and logged with the stack trace of where that response was created. The builder delegates to the
 * JDK builder and creates a client whose synchronized response set is shared with a Cleaner
 * action; close() or garbage collection runs that action once, closing the delegate and disposing
 * unread bodies. Response wrappers remove themselves from the set when body() is first called.
 * Meters time sends, response lifetimes and client lifetime, while
 * StaticSiteCredentialsAuthenticator supplies per-site and proxy credentials.
 */
package com.bralatix.sdk.util.httpclient;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import java.io.IOException;
import java.lang.ref.Cleaner;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;

/**
 * All requests to external systems via JDK-internal HTTP(S) client should use this class.
 */
public final class TractionJavaHttpClient extends HttpClient implements AutoCloseable
{
  /**
   * The JDK client to which every request and setting is forwarded.
   */
  private final HttpClient impl;

  /**
   * Each setter forwards to the JDK builder and returns this wrapper, so chained calls keep its
   * type and build() yields the tracking client.
   */
  private static final class TractionHttpClientBuilder implements HttpClient.Builder
  {
    private final HttpClient.Builder impl;

    private TractionHttpClientBuilder( HttpClient.Builder impl )
      { this.impl = impl; }

    @Override
    public TractionHttpClientBuilder cookieHandler( CookieHandler cookieHandler )
    {
      impl.cookieHandler( cookieHandler );
      return this;
    }

    @Override
    public TractionHttpClientBuilder connectTimeout( Duration duration )
    {
      impl.connectTimeout( duration );
      return this;
    }

    @Override
    public TractionHttpClientBuilder sslContext( SSLContext sslContext )
    {
      impl.sslContext( sslContext );
      return this;
    }

    @Override
    public TractionHttpClientBuilder sslParameters( SSLParameters sslParameters )
    {
      impl.sslParameters( sslParameters );
      return this;
    }

    @Override
    public TractionHttpClientBuilder executor( Executor executor )
    {
      impl.executor( executor );
      return this;
    }

    @Override
    public TractionHttpClientBuilder followRedirects( HttpClient.Redirect policy )
    {
      impl.followRedirects( policy );
      return this;
    }

    @Override
    public TractionHttpClientBuilder version( HttpClient.Version version )
    {
      impl.version( version );
      return this;
    }

    @Override
    public TractionHttpClientBuilder priority( int priority )
    {
      impl.priority( priority );
      return this;
    }

    @Override
    public TractionHttpClientBuilder proxy( ProxySelector proxySelector )
    {
      impl.proxy( proxySelector );
      return this;
    }

    @Override
    public TractionHttpClientBuilder authenticator( Authenticator authenticator )
    {
      impl.authenticator( authenticator );
      return this;
    }

    @Override
    public TractionJavaHttpClient build()
    {
      // The synchronized set is shared by the client and its cleanup action, because async
      // completions, body() callers and cleanup can touch it from different threads.
      final TractionJavaHttpClient client = new TractionJavaHttpClient( impl.build(), Collections.synchronizedSet( new HashSet<>() ));
      Debug.logInfo( Debug.httpclient, "Started " + client );
      return client;
    }
  }

  /**
   * Holds only the delegate and the response set, never the TractionJavaHttpClient itself, because
   * a Cleaner action that reached its owner would keep it reachable and it would never be cleaned.
   */
  private static final class CleanupAction implements Runnable
  {
    private final HttpClient impl;
    private final Set<HttpResponseWrapper<?>> responses;
    private final long meterStartNanos;

    private CleanupAction( HttpClient impl, Set<HttpResponseWrapper<?>> responses )
    {
      this.impl = impl;
      this.responses = responses;
      // Starts the client-lifetime meter when the client is built; run ends it, whether cleanup is
      // triggered by close() or by collection.
      this.meterStartNanos = Meter.sdkObjectHttpClient.start();
    }

    @Override
    public final void run()
    {
      // Closes the delegate only when the JDK client is AutoCloseable; otherwise this step is
      // skipped.
      if ( impl instanceof AutoCloseable c ) {
        IOUtil.close( c );
      }

      // The finally ends the lifetime meter even if disposing a body throws.
      try {
        TractionJavaHttpClient.consumeUnusedResponses( responses );
      }
      finally {
        Meter.sdkObjectHttpClient.end( meterStartNanos );
      }
    }
  }
  
  /**
   * Disposes each body never read, then empties the set. During disposal the wrappers clear their
   * callback instead of removing themselves, because removing would modify the set in the middle
   * of this loop.
   */
  private static final void consumeUnusedResponses( Set<HttpResponseWrapper<?>> responses )
  {
    if ( !responses.isEmpty() )
    for ( HttpResponseWrapper<?> resp : responses )
      { resp.consumeUnusedBody(); }
    
    responses.clear();
  }
  
  /**
   * Delegates everything to the JDK response except body(). Whichever comes first, the first
   * body() call or disposal, wins the consumedBody flag and ends the response meter. When body()
   * wins, it also removes the wrapper from the client's tracked set.
   */
  private static final class HttpResponseWrapper<T> implements HttpResponse<T>
  {
    private final HttpResponse<T> impl;
    private final long startNanos;
    /**
     * Removal callback into the owning client; it is cleared once taken, so it runs at most once.
     */
    private Consumer<HttpResponseWrapper<?>> onResponseBodyConsumed;
    
    /**
     * The response meter starts before construction; if construction throws, the finally ends it
     * so no start is left without an end.
     */
    private static final <T> HttpResponseWrapper<T> createInstance( HttpResponse<T> impl, Consumer<HttpResponseWrapper<?>> onResponseBodyConsumed )
    {
      final long startNanos = Meter.httpClientResponse.start();
      boolean success = false;
      try
      {
        final HttpResponseWrapper<T> ret = new HttpResponseWrapper<>( impl, onResponseBodyConsumed, startNanos );
        success = true;
        return ret;
      }
      finally
      {
        if ( !success )
          { Meter.httpClientResponse.end( startNanos ); }
      }
    }
    
    /** Set to true once the body has been retrieved or disposed of. */
    private final AtomicBoolean consumedBody = new AtomicBoolean( false );
    /**
     * Records the stack at creation; it becomes the cause of the warning logged when an unread
     * body has to be cleaned up, showing where the response came from.
     */
    private final Throwable created;
    
    private HttpResponseWrapper( HttpResponse<T> impl, Consumer<HttpResponseWrapper<?>> onResponseBodyConsumed, long startNanos )
    {
      this.impl = impl;
      this.onResponseBodyConsumed = onResponseBodyConsumed;
      this.startNanos = startNanos;
      this.created = new Throwable();
      this.created.fillInStackTrace();
    }
    
    @Override
    public String toString()
      { return "HttpResponseWrapper-" + super.toString() + "[]"; }
    
    @Override
    public int statusCode()
      { return impl.statusCode(); }

    @Override
    public HttpRequest request()
    {
      return impl.request();
    }

    @Override
    public Optional<HttpResponse<T>> previousResponse()
    {
      return impl.previousResponse();
    }

    @Override
    public HttpHeaders headers()
    {
      return impl.headers();
    }

    @Override
    public T body()
    {
      // Only the first caller goes through consumeBody, which ends the meter and untracks the
      // wrapper; later calls just read the delegate's body.
      if ( shouldConsumeBody() )
        { return consumeBody( true ); }
      
      return impl.body();
    }

    @Override
    public Optional<SSLSession> sslSession()
    {
      return impl.sslSession();
    }

    @Override
    public URI uri()
    {
      return impl.uri();
    }

    @Override
    public Version version()
    {
      return impl.version();
    }

    /**
     * Runs during cleanup; a RuntimeException is logged rather than thrown, so the remaining
     * responses in the loop still get disposed.
     */
    private final void consumeUnusedBody()
    {
      try
      {
        /* If we have not consumed the body yet, do so and dispose of it. */
        if ( shouldConsumeBody() )
          { consumeAndDisposeOfBody(); }
      }
      catch ( RuntimeException e )
      { Debug.logWarning( Debug.httpclient, e, "Unexpected failure attempting to use up " ); }
    }
    
    /** Returns true only for the first caller, which is then responsible for the body. */
    private final boolean shouldConsumeBody()
    {
      if ( consumedBody.compareAndSet( false, true ) )
        { return true; }
      
      return false;
    }

    /**
     * The finally ends the response meter even when reading the body fails; only the winner of the
     * consumedBody flag gets here, so the meter ends once.
     */
    private final T consumeBody( boolean runCallback )
    {
      try
      {
        final T body = impl.body();
        consumeCallback( runCallback );
        return body;
      }
      finally
      { Meter.httpClientResponse.end( startNanos ); }
    }
    
    /**
     * run is true when called from body(), where the client must untrack this response. It is
     * false when called from disposal, where the owner is iterating the set and clears it
     * afterwards.
     */
    private final void consumeCallback( boolean run )
    {
      if ( run )
      {
        final Consumer<HttpResponseWrapper<?>> callback;
        
        /* Synchronize very briefly to read the callback. */
        synchronized ( this ) {
          if ( onResponseBodyConsumed == null ) {
            callback = null;
          }
          else {
            callback = onResponseBodyConsumed;
            onResponseBodyConsumed = null;
          }
        }

        // The callback runs outside the wrapper's lock, so the set's own lock is never taken while
        // this monitor is held.
        if ( callback != null )
          { callback.accept( this ); }
      }
      else
      {
        /* Synchronize very briefly to clear the callback. */
        synchronized ( this ) {
          if ( onResponseBodyConsumed != null )
            { onResponseBodyConsumed = null; }
        }
      }
    }

    private final void consumeAndDisposeOfBody()
    {
      // Starts as "?" so the warning has something to print if consumeBody itself fails.
      Object body = "?";

      try
      {
        body = consumeBody( false );
        IOUtil.exhaustAndClose( body );
      }
      catch ( Exception e )
        { Debug.logWarning( Debug.httpclient, e, "Failed to retrieve/close body " + body ); }
      // Logged after every disposal attempt, successful or not, because reaching here means the
      // body was never read by its user.
      Debug.logWarning( Debug.httpclient, new IllegalStateException( created ), "Had to clean up unused HttpResponse body " + body );
    }
  }
  
  /**
   * Only cancel, isCancelled and isDone pass through to the delegate. When the delegate completes,
   * this wrapper completes with the tracked response (or the same failure), so the get methods,
   * join and dependent stages all see that one response.
   */
  private final class CompletableFutureWrapper<T> extends CompletableFuture<HttpResponse<T>>
  {
    private final CompletableFuture<HttpResponse<T>> impl;
    private final long startNanos;
    private final AtomicBoolean used = new AtomicBoolean( false );
    
    private CompletableFutureWrapper( CompletableFuture<HttpResponse<T>> impl, long startNanos )
    {
      super();
      this.impl = impl;
      this.startNanos = startNanos;
      // Completes this wrapper with the tracked wrapper from response() as soon as the delegate
      // finishes, so the response is registered for cleanup even if nobody calls get; failures,
      // including cancellation, are passed on unchanged.
      impl.whenComplete( ( resp, e ) -> {
        if ( e == null ) { complete( response( resp ) ); } else { completeExceptionally( e ); }
      } );
    }
    
    /**
     * Cancelling the delegate completes it exceptionally, which the whenComplete hook then
     * forwards to this wrapper.
     */
    @Override
    public final boolean cancel( boolean mayInterruptIfRunning )
      { return impl.cancel( mayInterruptIfRunning ); }
    
    @Override
    public boolean isCancelled()
      { return impl.isCancelled(); }

    @Override
    public boolean isDone()
      { return impl.isDone(); }

    /**
     * Only the first get() ends the send meter; later calls just return the same tracked response.
     */
    @Override
    public HttpResponse<T> get() throws InterruptedException, ExecutionException
    {
      if ( used.compareAndSet( false, true ) ) {
        try {
          return getImpl();
        }
        finally {
          Meter.httpClientSendAsync.end( startNanos );
        }
      }
      
      return getImpl();
    }
    
    /**
     * Reads this wrapper's own result, not the delegate's, so callers get the tracked wrapper.
     */
    private final HttpResponse<T> getImpl() throws InterruptedException, ExecutionException
      { return super.get(); }

    /**
     * Waits on this wrapper's own result; a timeout here does not cancel the delegate request.
     */
    @Override
    public HttpResponse<T> get( long timeout, TimeUnit unit )
      throws InterruptedException, ExecutionException, TimeoutException
    {
      return super.get( timeout, unit );
    }
  }

  /**
   * JDK Authenticator that answers proxy challenges from the configured ProxyConfiguration and
   * server challenges from credentials stored per scheme, host and effective port.
   */
  public static final class StaticSiteCredentialsAuthenticator extends Authenticator
  {
    private static final String getKey( URI uri )
      { return uri.getScheme() + ":" + uri.getHost() + ":" + UrlUtil.getEffectivePort( uri ); }

    private static final String getKey( URL url )
    {
      // URLs carrying user info get no key, so no stored credentials are used for them.
      if ( url.getUserInfo() == null )
        { return url.getProtocol() + ":" + url.getHost() + ":" + UrlUtil.getEffectivePort( url ); }
      else
        { return null; }
    }

    /**
     * Filled by setCredentials through getKey(URI) and read at challenge time through getKey(URL);
     * both build scheme:host:port, so a challenge for a URL finds credentials set for the matching
     * URI.
     */
    private final ConcurrentMap<String,HttpCredentials> uriProps2credentials = new ConcurrentHashMap<>();
    private final ProxyConfiguration proxy;

    private StaticSiteCredentialsAuthenticator( ProxyConfiguration proxy )
    {
      this.proxy = proxy;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication()
    {
      // While no site credentials are stored, only proxy credentials can be supplied.
      if ( uriProps2credentials.isEmpty() && getRequestorType() != RequestorType.PROXY ) {
        return null;
      }

      if ( getRequestorType() == RequestorType.PROXY ) {
        return getProxyCredentials();
      }
      else {
        return getServerCredentials();
      }
    }

    /**
     * The implementation for requesting proxy credentials.
     */
    private PasswordAuthentication getProxyCredentials()
    {
      if ( proxy == null ) {
        return null;
      }

      final HttpCredentials proxyCredentials = proxy.getCredentials();
      if ( proxyCredentials == null ) {
        return null;
      }

      // The proxy host must match either the requesting host name or the string form of the
      // requesting address, and the port must match as well.
      final String proxyHost = proxy.getHost();
      if ( !Objects.equals( proxyHost,  getRequestingHost() ) &&
           !Objects.equals( proxyHost,  Objects.toString( getRequestingSite(), "" ) ) ) {
        return null;
      }

      if ( proxy.getPort() != getRequestingPort() ) {
        return null;
      }

      // The realm must equal the challenge prompt exactly, so a null realm matches only a null
      // prompt, unlike server credentials.
      if ( !Objects.equals( proxyCredentials.getRealm(), getRequestingPrompt() ) ) {
        return null;
      }

      return proxyCredentials.asJavaPasswordAuthentication();
    }

    /**
     * The implementation for requesting web server credentials.
     */
    private PasswordAuthentication getServerCredentials()
    {
      // A null key, given for a URL with user info, means no stored credentials are offered.
      final String key = getKey( getRequestingURL() );
      if ( key == null ) {
        return null;
      }

      final HttpCredentials credentials = uriProps2credentials.get( key );

      if ( credentials == null ) {
        return null;
      }

      // A null realm accepts any prompt; a set realm must equal the prompt exactly.
      final String realm = credentials.getRealm();
      if ( realm != null && !realm.equals( getRequestingPrompt() ) ) {
        return null;
      }

      return credentials.asJavaPasswordAuthentication();
    }


    /**
     * Provide JDK credentials for the site/URL.
     */
    public final void setCredentials( URI uri, HttpCredentials credentials )
    {
      // The URI must be non-null. Null credentials remove the entry for that scheme, host and
      // port; otherwise the new credentials replace whatever was stored under that key.
      Objects.requireNonNull( uri, "URI" );

      if ( credentials == null ) {
        uriProps2credentials.remove( getKey( uri ) );
      }
      else {
        uriProps2credentials.put( getKey( uri ), credentials );
      }
    }

    public final void clearCredentials( URI uri )
      { setCredentials( uri, null ); }

    public final void clearAll()
      { uriProps2credentials.clear(); }
  }

  /**
   * Declared as HttpClient.Builder, but build() on the returned object still creates a
   * TractionJavaHttpClient.
   */
  public static HttpClient.Builder newBuilder()
  {
    return newBuilderImpl();
  }

  private static TractionHttpClientBuilder newBuilderImpl()
  {
    return new TractionHttpClientBuilder( HttpClient.newBuilder() );
  }

  /**
   * @param authenticator the authenticator, or null for no authenticator. Can be built using {@link #createDefaultAuthenticator(ProxyConfiguration)}
   * @return a new HttpClient instance.
   */
  public static final TractionJavaHttpClient createInstance( HttpClient.Version version,
                                                             CookieManager cookies,
                                                             ProxyConfiguration proxy,
                                                             Authenticator authenticator,
                                                             Redirect redirectPolicy )
  {
    // Each null argument leaves the JDK builder default, except version, which becomes HTTP/1.1.
    TractionHttpClientBuilder builder = newBuilderImpl();

    if ( version == null ) {
      version = Version.HTTP_1_1;
    }
    builder.version( version );

    if ( cookies != null ) {
      builder.cookieHandler( cookies );
    }

    if ( authenticator != null ) {
      builder.authenticator( authenticator );
    }

    if ( redirectPolicy != null ) {
      builder.followRedirects( redirectPolicy );
    }

    if ( proxy != null ) {
      builder.proxy( proxy.getProxySelector() );
    }

    return builder.build();
  }

  public static final StaticSiteCredentialsAuthenticator createDefaultAuthenticator( ProxyConfiguration proxy )
  {
    return new StaticSiteCredentialsAuthenticator( proxy );
  }
  
  /**
   * Whether this HttpClient instance has been closed.
   */
  private boolean closed = false;
  
  private final Set<HttpResponseWrapper<?>> responses;

  private final Cleaner.Cleanable cleaner;

  private TractionJavaHttpClient( HttpClient impl, Set<HttpResponseWrapper<?>> responses )
  {
    this.impl = impl;
    this.responses = responses;

    // Registers the cleanup action with the shared Cleaner; it runs once, either from close() or
    // after this client becomes unreachable.
    cleaner = JavaUtil.RESOURCE_CLEANER.register( this, new CleanupAction( impl, responses ) );
  }

  @Override
  public String toString()
    { return "TractionHttpClient[" + impl + "]"; }
  
  @Override
  public final void close()
  {
    // The closed flag makes repeated close() calls no-ops, and clean() itself runs the action at
    // most once. The close message is logged even if cleanup throws.
    if ( !closed ) {
      closed = true;
      try {
        cleaner.clean();
      }
      finally {
        Debug.logInfo( Debug.httpclient, "Closed " + this );
      }
    }
  }

  @Override
  public Optional<CookieHandler> cookieHandler()
  {
    return impl.cookieHandler();
  }

  @Override
  public Optional<Duration> connectTimeout()
  {
    return impl.connectTimeout();
  }

  @Override
  public Redirect followRedirects()
  {
    return impl.followRedirects();
  }

  @Override
  public Optional<ProxySelector> proxy()
  {
    return impl.proxy();
  }

  @Override
  public SSLContext sslContext()
  {
    return impl.sslContext();
  }

  @Override
  public SSLParameters sslParameters()
  {
    return impl.sslParameters();
  }

  @Override
  public Optional<Authenticator> authenticator()
  {
    return impl.authenticator();
  }

  @Override
  public Version version()
  {
    return impl.version();
  }

  @Override
  public Optional<Executor> executor()
  {
    return impl.executor();
  }
  
  @Override
  public <T> HttpResponse<T> send( HttpRequest request, HttpResponse.BodyHandler<T> responseBodyHandler ) throws IOException, InterruptedException
  {
    // The timer resource closes on return or exception, so the meter covers the whole blocking
    // exchange including failures; the response is tracked before it is handed back.
    try ( Resource runningTimer = Meter.httpClientSend.getTimer().start() ) {
      Debug.httpclient.println( this, "  Request ", request.uri() );
      final HttpResponse<T> resp = impl.send( request, responseBodyHandler );
      Debug.httpclient.println( this, " Response ", request.uri(), ": ", resp.statusCode() );
      return response( resp );
    }
  }
  
  @Override
  public <T> CompletableFuture<HttpResponse<T>> sendAsync( HttpRequest request, HttpResponse.BodyHandler<T> responseBodyHandler )
  {
    boolean success = false;
    // The async meter is ended in the finally only if issuing the request throws; otherwise it
    // stays open until the first get() on the returned wrapper.
    final long startNanos = Meter.httpClientSendAsync.start();
    try {
      Debug.httpclient.println( this, "  Async Request ", request.uri() );
      final CompletableFuture<HttpResponse<T>> future = impl.sendAsync( request, responseBodyHandler );
      success = true;
      return asyncResponse( future, startNanos );
    }
    finally {
      if ( !success ) {
        Meter.httpClientSendAsync.end( startNanos );
      }
    }
  }

  @Override
  public <T> CompletableFuture<HttpResponse<T>> sendAsync( HttpRequest request,
                                                           HttpResponse.BodyHandler<T> responseBodyHandler,
                                                           HttpResponse.PushPromiseHandler<T> pushPromiseHandler )
  {
    boolean success = false;
    // Same meter handling as the two-argument form; push-promise responses go to the handler and
    // are not wrapped here.
    final long startNanos = Meter.httpClientSendAsync.start();
    try {
      Debug.httpclient.println( this, "  Async Request ", request.uri() );
      final CompletableFuture<HttpResponse<T>> future = impl.sendAsync( request, responseBodyHandler, pushPromiseHandler );
      success = true;
      return asyncResponse( future, startNanos );
    }
    finally {
      if ( !success )
        { Meter.httpClientSendAsync.end( startNanos ); }
    }
  }

  @Override
  public WebSocket.Builder newWebSocketBuilder()
  {
    return impl.newWebSocketBuilder();
  }
  
  /**
   * Both send and async completion pass each response through here; it stays in the set until
   * body() is first called or the client's cleanup disposes of it.
   */
  private final <T> HttpResponseWrapper<T> response( HttpResponse<T> resp )
  {
    final HttpResponseWrapper<T> wrapper = HttpResponseWrapper.createInstance( resp, this::onResponseBodyConsumed );
    /* Track the response until its body has been consumed. */
    responses.add( wrapper );
    return wrapper;
  }
  
  private final <T> CompletableFutureWrapper<T> asyncResponse( CompletableFuture<HttpResponse<T>> future, long startNanos )
    { return new CompletableFutureWrapper<>( future, startNanos ); }

  private final void onResponseBodyConsumed( HttpResponseWrapper<?> response )
  {
    /* responses is a synchronized set, so no further locking is needed. */
    responses.remove( response );
  }
}
