package com.tractionsoftware.kerberos;

/**
 * What accepting a client's Kerberos token found out: who the client is, the token to send back
 * and how long the client's ticket stays valid.
 */
public final class KerberosDetails {

    private final String sourceName;
    private final String targetName;
    private final byte[] responseToken;
    private final long remainingLifetimeSeconds;

    /**
     * @param sourceName the client principal, e.g. "jsmith@EXAMPLE.COM"
     * @param targetName the server principal
     * @param responseToken the Kerberos response token, or null
     * @param remainingLifetimeSeconds the remaining lifetime of the security context
     */
    public KerberosDetails(String sourceName, String targetName, byte[] responseToken, long remainingLifetimeSeconds) {
        this.sourceName = sourceName;
        this.targetName = targetName;
        this.responseToken = responseToken;
        this.remainingLifetimeSeconds = remainingLifetimeSeconds;
    }

    /** The client's user name: the principal without its realm. */
    public final String getUserName() {
        final int at = this.sourceName.lastIndexOf('@');
        return (at < 0) ? this.sourceName : this.sourceName.substring(0, at);
    }

    /** The client principal's realm, or null when it names none. */
    public final String getDomain() {
        final int at = this.sourceName.lastIndexOf('@');
        return ((at < 0) || (at == this.sourceName.length() - 1)) ? null : this.sourceName.substring(at + 1);
    }

    public final byte[] getResponseToken() {
        return this.responseToken;
    }

    public final long getRemainingLifetimeSeconds() {
        return this.remainingLifetimeSeconds;
    }

    @Override
    public final String toString() {
        return "[Source=" + this.sourceName + ", Target=" + this.targetName + ", lifetime="
                + this.remainingLifetimeSeconds + "s]";
    }
}
