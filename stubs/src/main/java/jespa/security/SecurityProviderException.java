/*
 * Stand-in for the Jespa NTLM library's failure of a credentials check (see SecurityProvider): it tells a rejected
 * account or password from a domain controller that could not be asked.
 */
package jespa.security;

public class SecurityProviderException extends Exception {

    private static final long serialVersionUID = 1L;

    private final boolean badCredentials;

    public SecurityProviderException(String message, boolean badCredentials) {
        super(message);
        this.badCredentials = badCredentials;
    }

    public boolean isBadCredentials() {
        return badCredentials;
    }
}
