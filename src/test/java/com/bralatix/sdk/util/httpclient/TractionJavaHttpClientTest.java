package com.bralatix.sdk.util.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.sun.net.httpserver.HttpServer;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TractionJavaHttpClientTest
{
  @Test
  void sendAsyncCompletesDependentStages() throws Exception
  {
    final HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
    server.createContext( "/", exchange -> {
      final byte[] body = "hello".getBytes( StandardCharsets.UTF_8 );
      exchange.sendResponseHeaders( 200, body.length );
      exchange.getResponseBody().write( body );
      exchange.close();
    } );
    server.start();
    try ( TractionJavaHttpClient client = TractionJavaHttpClient.createInstance( HttpClient.Version.HTTP_1_1, null, null, null, null ) )
    {
      final URI uri = URI.create( "http://127.0.0.1:" + server.getAddress().getPort() + "/" );
      final String body = client.sendAsync( HttpRequest.newBuilder( uri ).build(), HttpResponse.BodyHandlers.ofString() )
                                .thenApply( HttpResponse::body )
                                .get( 20, TimeUnit.SECONDS );
      assertEquals( "hello", body );
    }
    finally
    {
      server.stop( 0 );
    }
  }

  @Test
  void proxyCredentialsAreGivenWithoutSiteCredentials() throws Exception
  {
    final ProxyConfiguration proxy = new ProxyConfiguration( "proxy.example", 3128, new BasicCredentials( "user", "secret", "office" ) );
    final PasswordAuthentication auth = TractionJavaHttpClient.createDefaultAuthenticator( proxy ).requestPasswordAuthenticationInstance(
      "proxy.example", null, 3128, "http", "office", "basic", URI.create( "http://site.example/" ).toURL(), Authenticator.RequestorType.PROXY );
    assertNotNull( auth );
    assertEquals( "user", auth.getUserName() );
  }
}
