/*
 * Exposes a stored invitation's key as a URL parameter string.
 */
package tsi.admin;

public interface StoredInvitation {
    
    public String getKeyUrlParameter();
}
