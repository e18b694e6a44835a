package com.bralatix.sdk.util.httpclient;

import java.net.PasswordAuthentication;
import java.util.Collections;
import java.util.Set;

import org.apache.hc.client5.http.auth.Credentials;

/** Credentials for HTTP authentication, optionally limited to one realm and to some authentication schemes. */
public abstract class HttpCredentials {

    /** The realm the credentials are for, or null for any realm. */
    protected String realm;

    public final String getRealm() {
        return realm;
    }

    public final void setRealm(final String realm) {
        this.realm = realm;
    }

    /** The credentials in the form of the Apache HTTP client. */
    public abstract Credentials asApacheCredentials();

    /** The credentials in the form of java.net (for the JDK HTTP client). */
    public abstract PasswordAuthentication asJavaPasswordAuthentication();

    /** The authentication schemes (e.g. "NTLM") the credentials may be used with; empty for any. */
    public Set<String> getSupportedSchemes() {
        return Collections.emptySet();
    }

    /** The parts of toString() after the class name (never the password). */
    protected abstract Iterable<String> toStringParts();

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":{" + String.join(", ", toStringParts()) + "}";
    }
}
