/*
 * Static helpers for outgoing HTTP with Apache HttpClient. The request builders make a GET or a
 * form-encoded POST for a URI and copy optional headers onto it. Each download method opens a
 * proxy-enabled HttpBrowser through createBrowser and attaches credentials for that URI when they
 * are given. It then sends a simple GET and closes the browser when the call returns. The result
 * type depends on the target: a file, a temp file, a byte stream, a string or a character writer.
 */
package com.bralatix.sdk.util.httpclient;

import com.google.common.collect.Multimap;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.NamedLogWriter;

import java.io.File;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Date;
import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpRequest;

public class HttpUtil
{
  /**
   * Adds rather than replaces, so each key/value pair in the multimap becomes its own header line;
   * a key mapped to two values yields two headers with that name. A null multimap adds nothing.
   */
  public static final void applyHeaders( HttpRequest req, Multimap<String,String> headers )
  {
    if ( headers == null ) {
      return;
    }
    
    for ( Map.Entry<String,String> e : headers.entries() ) {
      req.addHeader( e.getKey(), e.getValue() );
    }
  }
  
  /**
   * Replaces any existing header of that name. A null value returns early and leaves the request
   * as it was. Dates are formatted with the HTTP date format from DateFormats, and every other
   * value by toString.
   */
  public static void setHeader( HttpRequest req, String name, Object value )
  {
    if ( value == null ) { return; }
    
    if ( value instanceof Date ) {
      Date date = (Date)value;
      req.setHeader( name, DateFormats.getHttpDateFormat( null ).format( date ) );
    }
    else {
      req.setHeader( name, value.toString() );
    }
  }
  
  /**
   * Credentials are bound to the given URI only; with null credentials the browser keeps just its
   * default proxy setup.
   */
  public static final HttpBrowser createBrowser( URI uri, HttpCredentials credentials )
  {
    HttpBrowser browser = HttpBrowser.createDefaultInstanceWithProxy();
    
    if ( credentials != null ) {
      browser.setCredentials( uri, credentials );
    }
    
    return browser;
  }
  
  public static final HttpResult<IOUtil.CopyResult> download2file( URI uri, HttpCredentials credentials, File output )
  {
    return download2file( uri, credentials, output, false );
  }
  
  /**
   * The browser serves only this one request and is closed by try-with-resources after download
   * returns, and also when it throws.
   */
  public static final HttpResult<IOUtil.CopyResult> download2file( URI uri, HttpCredentials credentials, File output, boolean append )
  {
    try (HttpBrowser browser = createBrowser( uri, credentials ))
      { return browser.download( createSimpleGETRequest( uri ), output, append ); }
  }
  
  public static final HttpResult<TempFile> download2tempfile( URI uri, HttpCredentials credentials, TempFile tempFile )
  {
    try (HttpBrowser browser = createBrowser( uri, credentials ))
      { return browser.download( createSimpleGETRequest( uri ), tempFile ); }
  }
  
  public static final HttpResult<IOUtil.CopyResult> download2stream( URI uri, HttpCredentials credentials, OutputStream output )
  {
    try (HttpBrowser browser = createBrowser( uri, credentials ))
      { return browser.copy( createSimpleGETRequest( uri ), output ); }
  }
  
  public static final HttpResult<String> download2string( URI uri, HttpCredentials credentials )
  {
    try (HttpBrowser browser = createBrowser( uri, credentials ))
      { return browser.requestString( createSimpleGETRequest( uri ) ); }
  }
  
  public static final HttpResult<Long> download2text( URI uri, HttpCredentials credentials, Writer writer )
  {
    try (HttpBrowser browser = createBrowser( uri, credentials ))
      { return browser.copyContent( createSimpleGETRequest( uri ), writer ); }
  }
  
  /**
   * The browser derives the temp file from context, useFileName, useTransient and log;
   * defaultFileName is not passed on to it.
   */
  public static final HttpResult<TempFile> download2tempfile( URI uri, HttpCredentials credentials, String useFileName, 
                                                             Context context, boolean useTransient, NamedLogWriter log, String defaultFileName )
  {
    try (HttpBrowser browser = createBrowser( uri, credentials ))
      { return browser.download( createSimpleGETRequest( uri ), context, useFileName, useTransient, log ); }
  }
  
  public static final ClassicHttpRequest createSimpleGETRequest( URI uri )
  {
    return createSimpleGETRequest( uri, null );
  }
  
  /**
   * Headers are added after the GET is built, so a null multimap gives a bare request.
   */
  public static final ClassicHttpRequest createSimpleGETRequest( URI uri, Multimap<String,String> headers )
  {
    HttpGet get = new HttpGet( uri );
    applyHeaders( get, headers );
    return get;
  }
  
  public static final ClassicHttpRequest createSimplePOSTRequest( URI uri, Map<String,String> requestParameters )
  {
    return createSimplePOSTRequest( uri, requestParameters, null );
  }
  
  /**
   * The form body comes from a supplier of the URL-encoded query string, which is handed to
   * TractionApacheHttpClient to build an entity marked repeatable.
   */
  public static final HttpEntity createPOSTPayload( Map<String,String> requestParameters )
  {
    return TractionApacheHttpClient.createRepeatableFormPostEntity( () -> UrlUtil.getQueryString( requestParameters ) );
  }
  
  public static final HttpEntity createPOSTPayload( HttpRequestParameters requestParameters )
  {
    return TractionApacheHttpClient.createRepeatableFormPostEntity( requestParameters::getQueryString );
  }

  
  /**
   * Headers go on first, then the form entity from createPOSTPayload is set as the body.
   */
  public static final ClassicHttpRequest createSimplePOSTRequest( URI uri, Map<String,String> requestParameters, Multimap<String,String> headers )
  {
    HttpPost post = new HttpPost( uri );
    applyHeaders( post, headers );
    post.setEntity( createPOSTPayload( requestParameters ) );
    return post;
  }
}
