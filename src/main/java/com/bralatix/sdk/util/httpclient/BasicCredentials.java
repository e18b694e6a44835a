package com.bralatix.sdk.util.httpclient;

import java.net.PasswordAuthentication;
import java.util.List;
import java.util.Objects;

import org.apache.hc.client5.http.auth.Credentials;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;

/** A user name and password (for Basic or Digest authentication). */
public class BasicCredentials extends HttpCredentials {

    protected final UsernamePasswordCredentials credentials;

    public BasicCredentials(final String username, final String password) {
        this(username, password, null);
    }

    public BasicCredentials(final String username, final String password, final String realm) {
        this.credentials = new UsernamePasswordCredentials(Objects.requireNonNull(username, "username"),
                                                           password == null ? new char[0] : password.toCharArray());
        this.realm = realm;
    }

    public final String getUserName() {
        return credentials.getUserName();
    }

    @Override
    public Credentials asApacheCredentials() {
        return credentials;
    }

    @Override
    public final PasswordAuthentication asJavaPasswordAuthentication() {
        return new PasswordAuthentication(credentials.getUserName(), credentials.getUserPassword());
    }

    @Override
    protected Iterable<String> toStringParts() {
        return List.of("user: " + credentials.getUserName(), "realm: " + Objects.toString(realm, "[none]"));
    }
}
