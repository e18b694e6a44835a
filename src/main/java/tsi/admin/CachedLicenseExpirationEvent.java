/*
 * Declares an empty final class that holds no state or behavior.
 */
package tsi.admin;

/**
 * Being final, it cannot be subclassed.
 */
public final class CachedLicenseExpirationEvent { }
