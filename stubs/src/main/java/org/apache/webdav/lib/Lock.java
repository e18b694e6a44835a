// Stands in for the forked Slide WebDAV client library (org.apache.webdav.lib on Apache HttpClient 5)
// that the 003_com code was written against; slide-webdavlib 2.1 on Maven Central does not match.
// Written from the callers.
package org.apache.webdav.lib;

/** An active lock from a lockdiscovery property. */
public class Lock {

    /** The lock type "write". */
    public static final int TYPE_WRITE = 0;
    /** Any other lock type. */
    public static final int TYPE_OTHER = 1;

    private final int lockType;
    private final String owner;
    private final int timeout;
    private final String token;

    public Lock(int lockType, String owner, int timeout, String token) {
        this.lockType = lockType;
        this.owner = owner;
        this.timeout = timeout;
        this.token = token;
    }

    /** {@link #TYPE_WRITE} or {@link #TYPE_OTHER}. */
    public int getLockType() {
        return this.lockType;
    }

    /** The owner as written in the lock, or null. */
    public String getOwner() {
        return this.owner;
    }

    /** The timeout in seconds; -1 for infinite. */
    public int getTimeout() {
        return this.timeout;
    }

    public String getLockToken() {
        return this.token;
    }

    @Override
    public String toString() {
        return "Lock[type=" + this.lockType + ", owner=" + this.owner + ", timeout=" + this.timeout + ", token=" + this.token + "]";
    }
}
