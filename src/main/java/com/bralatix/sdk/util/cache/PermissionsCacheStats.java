package com.bralatix.sdk.util.cache;

/** A snapshot of the permissions cache figures, filled in by the cache. */
public class PermissionsCacheStats {
    public int numProjects;
    public int numUsersKnown;
    public int numPrincipals;
    /** Moves of user data from the second to the first level. */
    public int toL1fromL2;
    public int toL2;
    public int fromL1toL2;
    public int droppedL2;
    public int fetchL1;
    public int fetchL2;
    public int expireuser;
    public int expireproj;
    public int expireall;
    public long totalByteSize;
}
