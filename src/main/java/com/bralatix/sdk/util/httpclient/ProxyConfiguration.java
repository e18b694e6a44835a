/*
 * Holds a proxy host, port and optional credentials, none of which change after construction;
 * getProxySelector turns host and port into a JDK ProxySelector.
 */
package com.bralatix.sdk.util.httpclient;

import java.net.InetSocketAddress;
import java.net.ProxySelector;

public class ProxyConfiguration
{
  private final String host;
  private final int port;
  private final HttpCredentials credentials;
  
  public ProxyConfiguration( String host, int port )
    { this( host, port, null ); }
  
  public ProxyConfiguration( String host, int port, HttpCredentials credentials )
  {
    this.host = host;
    this.port = port;
    this.credentials = credentials;
  }
  
  public int getPort()
  {
    return port;
  }
  
  public String getHost()
  {
    return host;
  }
  
  public HttpCredentials getCredentials()
  {
    return credentials;
  }

  /**
   * The address is created unresolved, so the host name is looked up when a connection is made
   * rather than here. ProxySelector.of then routes all HTTP and HTTPS requests to this one proxy.
   */
  public ProxySelector getProxySelector()
    { return ProxySelector.of( InetSocketAddress.createUnresolved( host, port ) ); }
}
