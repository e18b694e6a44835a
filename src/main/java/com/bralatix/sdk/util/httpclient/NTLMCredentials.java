/*
 * Credentials for NTLM authentication: username, password and realm come from the base class, and
 * host and domain are kept here. For Apache HttpClient they become NTCredentials carrying user,
 * password and domain with no workstation. The only scheme advertised is NTLM.
 */
package com.bralatix.sdk.util.httpclient;

import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.hc.client5.http.auth.Credentials;
import org.apache.hc.client5.http.auth.NTCredentials;

/**
 * NTLM authentication. 
 */
public class NTLMCredentials extends BasicCredentials
{
  private final String host;
  private final String domain;

  
  public NTLMCredentials( String username, String password, String host, String domain, String realm )
  {
    super( username, password, realm );
    this.host = host;
    this.domain = domain;
  }
  
  @Override
  public Credentials asApacheCredentials()
  {
    return new NTCredentials( credentials.getUserName(), credentials.getPassword(), null, domain );
  }
  
  public String getDomain()
    { return domain; }
  public String getHost()
    { return host; }

  /**
   * Lists host, domain and realm, each shown as [none] when null; username and password are left
   * out.
   */
  @Override
  protected Iterable<String> toStringParts()
  {
    return List.of(
      "host: "   + Objects.toString( host,   "[none]" ),
      "domain: " + Objects.toString( domain, "[none]" ),
      "realm: "  + Objects.toString( realm,  "[none]" ) );
  }

  
  @Override
  public Set<String> getSupportedSchemes()
    { return ImmutableSet.of( "NTLM" ); }
}
