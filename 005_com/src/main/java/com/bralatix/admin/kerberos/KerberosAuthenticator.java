package com.bralatix.admin.kerberos;

import com.bralatix.admin.HybridLoginManager;
import com.bralatix.admin.SessionLoginManager;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.admin.AbstractAuthenticator;
import com.bralatix.sdk.admin.DirectoryServiceUnavailableException;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginManager;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.admin.WelcomeException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;

import tsi.sdk.admin.principal.ActiveDirectoryType;

public class KerberosAuthenticator extends AbstractAuthenticator {

    /**
     * Never assigned in this class; init reads the config into a local variable.
     */
    private volatile KerberosConfig kerb;
    private volatile ActiveDirectoryType adType;
    /**
     * Resolved lazily and guarded by the synchronized getter, not by volatile.
     */
    private KerberosLoginManager kerbLoginManager;

    /**
     * Initializes the principal type from the Kerberos configuration
     */
    @Override
    public void init(UserDirectory dir, GetProperty config) {
        super.init(dir, config);

        // Check that our configuration is initialized properly
        KerberosConfig kerb = KerberosConfig.get(dir);
        // Looking up KerberosConfig here makes it load at init, so a bad keytab, realm or password
        // fails when the directory starts instead of on the first request.
        this.adType = kerb.getPrincipalType(dir);
    }

    @Override
    public void verifyLogin(TractionRequest req, TractionResponse resp, Login<?> login, boolean clientCertificateRequired) throws UserDirectoryException {

        // A true result means the basic checks settled the request and no Kerberos exchange is
        // needed.
        if (verifyLoginBasic(req, resp, login, clientCertificateRequired, KerberosLogin.class)) {
            return;
        }

        KerberosLogin kerbLogin = null;
        RuntimeException kerbLoginFailed = null;

        // This could be a signin request, so we will sign in via a call to the
        // KerberosLoginManager
        try {

            // The false argument is passed to the login manager call; its meaning is defined
            // there.
            kerbLogin = getKerberosLoginManager().getKerberosLoginImpl(req, resp, false);

        } catch (WelcomeException e) {
            // When this is thrown, we want to stop any more processing
            // and immediately return.  When this happens, it means that
            // the KerberosLoginManager has printed out a welcome page and
            // we need to STOP processing the response at this point.

            if (!getUserDirectory().isForTesting() && resp.isCommitted()) {
                // Shouldn't do anything else.  Throwing an exception will cause
                // a page to be returned (ViewComplete is caught)
                throw new ViewCompleteException();
            } else {
                // In testing, or when nothing was written yet, the welcome page is reported as an
                // exception the caller can handle.
                throw new UserDirectoryException(null, this, SecurityViolationType.Welcome.getMessage());
            }

        } catch (MessageException | DirectoryServiceUnavailableException | ConfigurationException e) {
            // Directory service errors are saved off and thrown at the
            // end of this block
            kerbLoginFailed = e;

        } catch (IOException e) {
            // Any IO error is treated as directory service unavailable.
            kerbLoginFailed = new DirectoryServiceUnavailableException(e);
        }

        // In testing, success skips audit recording, and failures are rethrown as they are,
        // without failed-attempt bookkeeping.
        if (getUserDirectory().isForTesting()) {
            // Ok, this could be a real challenge since we can't easily test this
            if (kerbLoginFailed == null) {
                return;
            }

            throw kerbLoginFailed;
        } else {
            // Successful login is shunted out to the AbstractUserDirectory.
            // Some directories require this for auditing.  See
            // AbstractUserDirectory.recordSuccessfulAuthenticationAttempt()
            // for more information.
            if (kerbLoginFailed == null) {
                recordSuccessfulAuthenticationAttempt(req, kerbLogin);
                return;
            }

            // If this is a bad password error we *LOG* the authentication
            // failure. The reason for this is that we need to cause side-effects,
            // such as resetAuthFailureTimeoutIfNeeded. However, in some cases
            // our callers need to know that authentication failed. In that case,
            // we throw a UserDirectoryException, rather than, e.g., ViewCompleteException.
            if (kerbLoginFailed instanceof MessageException) {
                // Only MessageException counts as a credential failure; directory and
                // configuration errors skip the failed-attempt record.
                Debug.auth.println("KerberosAuthenticator.verifyLogin: login failed for user ", login.getUsername());
                // This records the failure even when the response was already committed, so
                // failure counters advance in both cases.
                UserDirectoryException throwThis = recordFailedAuthenticationAttemptException(req, login);
                if (!resp.isCommitted())
                    throw throwThis;
            }

            // For all other messages, if this connection has already
            // been committed we will stop processing it.
            // A ViewCompleteException does not cause a stacktrace to be thrown
            // since we do not want this error to be logged.
            if (!resp.isCommitted())
                throw kerbLoginFailed; // this operation causes a response to displayed

            // Reached only once the response is committed, because nothing more can be written to
            // it.
            throw new ViewCompleteException(); // this operation causes a response to end
        }
    }

    /**
     * Synchronized so that concurrent first requests resolve the manager once; a failed lookup is
     * not cached and is tried again next time.
     */
    private synchronized KerberosLoginManager getKerberosLoginManager() throws ConfigurationException {
        if (kerbLoginManager == null) {
            // Get it if we have one and it is of the right type
            kerbLoginManager = getInitKerberosLoginManager();
            if (kerbLoginManager == null) {
                throw new ConfigurationException("No KerberosLoginManager could be retrieved from " + getUserDirectory().getLoginManager()
                        + ". This could indicate a bug or a configuration error.");
            }
        }
        return kerbLoginManager;
    }

    /**
     * A resolver for a KerberosLoginManager.
     */
    private final KerberosLoginManager getInitKerberosLoginManager() {
        UserDirectory dir = getUserDirectory();
        LoginManager login = dir.getLoginManager();
        // we also support a SessionLoginManager as a pass through
        if (login instanceof SessionLoginManager)
            login = ((SessionLoginManager) login).getWrappedLoginManager();

        if (login instanceof KerberosLoginManager) {
            return (KerberosLoginManager) login;

            // HybridLoginManager also supports hybrid mode
        } else if (login instanceof HybridLoginManager) {
            // The result may be null when the hybrid manager has no Kerberos member, which the
            // caller turns into a ConfigurationException.
            return ((HybridLoginManager) login).getLoginManager(KerberosLoginManager.class, dir, null);

        } else {
            // this is a bit baffling
            return null;
        }
    }
}
