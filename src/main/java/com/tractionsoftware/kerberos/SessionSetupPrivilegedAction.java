package com.tractionsoftware.kerberos;

import java.util.concurrent.Callable;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;

/**
 * Accepts a client's Kerberos mechanism token as the server principal. Run it as the server's
 * logged-in Subject (Subject.callAs), whose keys decrypt the client's ticket.
 */
public final class SessionSetupPrivilegedAction implements Callable<KerberosDetails> {

    private final String serverPrincipal;
    private final byte[] secBlob;

    /**
     * @param serverPrincipal the server's principal name, e.g. "HTTP/host.example.com@EXAMPLE.COM"
     * @param secBlob the client's Kerberos mechanism token
     */
    public SessionSetupPrivilegedAction(String serverPrincipal, byte[] secBlob) {
        this.serverPrincipal = serverPrincipal;
        this.secBlob = secBlob;
    }

    /**
     * @return the details of the accepted client, or null when the token was not accepted
     */
    @Override
    public final KerberosDetails call() throws GSSException {
        if (this.secBlob == null) {
            return null;
        }
        final GSSManager manager = GSSManager.getInstance();
        final GSSName serverName = manager.createName(this.serverPrincipal, GSSName.NT_USER_NAME);
        final GSSCredential serverCreds = manager.createCredential(serverName, GSSCredential.INDEFINITE_LIFETIME,
                CommonOids.KERBEROS5, GSSCredential.ACCEPT_ONLY);
        final GSSContext context = manager.createContext(serverCreds);
        try {
            final byte[] response = context.acceptSecContext(this.secBlob, 0, this.secBlob.length);
            if (!context.isEstablished()) {
                return null;
            }
            final int lifetime = context.getLifetime();
            return new KerberosDetails(context.getSrcName().toString(), context.getTargName().toString(), response,
                    (lifetime == GSSContext.INDEFINITE_LIFETIME) ? Long.MAX_VALUE : lifetime);
        } finally {
            context.dispose();
        }
    }
}
