package com.bralatix.sdk.util.httpclient;

import org.apache.commons.httpclient2.Credentials;
import org.apache.commons.httpclient2.UsernamePasswordCredentials;

/**
 * A set of server credentials for a specific realm
 */
public class RealmsCredentials extends HttpCredentials {

    /**
     * Stays null when the username is null or empty, so callers of getCredentials must handle
     * null.
     */
    private Credentials credentials = null;

    /**
     * Create new Credentials for a specific realm passed in within the realm.
     * @param username username
     * @param password password
     */
    public RealmsCredentials(final String username, final String password) {
        this(username, password, null);
    }
    
    /**
     * Create new Credentials for a specific realm passed in within the realm.
     * @param username username
     * @param password password
     * @param realm the realm for which this Credentials are appropriate, may be null
     */
    public RealmsCredentials(final String username, final String password, final String realm) {
        // An empty or null username yields no credentials at all instead of a username-only login;
        // the password is then ignored.
        if(username != null && username.length() > 0) {
            credentials = new UsernamePasswordCredentials(username, password);   
        }
        this.setRealm(realm);
    }

    @Override
    public Credentials getCredentials() {
        return credentials;
    }

}
