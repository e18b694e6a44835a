package com.bralatix.admin.kerberos;

import com.bralatix.admin.HybridLoginManager;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.admin.AbstractAuthenticator;
import com.bralatix.sdk.admin.DirectoryServiceUnavailableException;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginManager;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.SessionLoginManager;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.admin.WelcomeException;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;

import tsi.sdk.admin.principal.ActiveDirectoryType;

/**
 * A Kerberos Authenticator delegates responsibility for processing the SPNEGO dance
 * to the {@link KerberosLoginManager}.
 */
public class KerberosAuthenticator extends AbstractAuthenticator {

    private final ActiveDirectoryType adType;
    private KerberosLoginManager kerbLoginManager;

    /**
     * Constructs a new instance.
     */
    public KerberosAuthenticator(UserDirectory directory, String accountName) {
        super(directory, accountName);
        // The principal type is resolved once here, so a directory without a usable Kerberos
        // configuration fails at construction rather than on the first login.
        adType = KerberosConfig.getInstance(directory).getPrincipalType();
    }


    @Override
    public void verifyLogin(final TractionRequest req, final TractionResponse res, final Login<?> login) throws UserDirectoryException {
        // When the basic check already settles the login as a KerberosLogin, the SPNEGO exchange
        // is skipped entirely.
        if (verifyLoginBasic(req, res, login, KerberosLogin.class)) {
            return;
        }

        KerberosLogin kerbLogin = null;
        RuntimeException error = null;

        try {
            // The false argument is passed through unchanged; its meaning lies with the login
            // manager.
            kerbLogin = getKerberosLoginManager().getKerberosLoginImpl(req, res, false);
        } catch (final WelcomeException e) {
            // A committed response means a reply is already written, so the view is ended instead
            // of redirecting to the welcome filter.
            if (getUserDirectory().isForUse() && res.isCommitted()) {
                throw new ViewCompleteException();
            } else {
                // in this case send the user through the welcome filter
                throw new UserDirectoryException(null, this, SecurityViolationType.Welcome.getMessage());
            }
        } catch (MessageException | DirectoryServiceUnavailableException | ConfigurationException e) {
            // These are kept rather than rethrown so the same error can either end a directory
            // check or be recorded as a failed attempt in live use.
            error = e;
        } catch (final IOException e) {
            // Read and write failures during the exchange count as the directory service being
            // unavailable.
            error = new DirectoryServiceUnavailableException(e);
        }

        // In check mode no success or failure is recorded; the outcome only decides whether the
        // check passes.
        if (!getUserDirectory().isForUse()) {
            // The directory is only being checked, not used.
            // If there was no error, then we "verified" the directory, if not we toss whatever happened.
            if (error == null) {
                // no error, user authenticated, so check is "good"
                return;
            } else {
                throw error;
            }
        } else {
            if (error == null) {
                recordSuccessfulAuthenticationAttempt(req, kerbLogin);
                return;
            } else if (error instanceof MessageException) {
                Debug.auth.println("KerberosAuthenticator.verifyLogin: login failed for user ", login.getUsername());
                UserDirectoryException failure = recordFailedAuthenticationAttemptException(req, login);
                if (!res.isCommitted()) {
                    // The recorded failure replaces the original error, but only while the
                    // response can still be written.
                    throw failure;
                }
            }

            // Once the response is committed, any error ends the view, because nothing more can be
            // sent to the client.
            if (!res.isCommitted()) {
                throw error;
            } else {
                throw new ViewCompleteException();
            }
        }
    }

    /**
     * Synchronized so concurrent first requests resolve and cache one manager; a null result is
     * never cached, so lookup is retried on the next call.
     */
    private synchronized KerberosLoginManager getKerberosLoginManager() throws ConfigurationException {
        if (kerbLoginManager == null) {
            kerbLoginManager = getInitKerberosLoginManager();
            if (kerbLoginManager == null) {
                throw new ConfigurationException(
                        "No KerberosLoginManager could be retrieved from " + getUserDirectory().getLoginManager()
                        + ". This could indicate a bug or a configuration error.");
            }
        }
        return kerbLoginManager;
    }

    private final KerberosLoginManager getInitKerberosLoginManager() {
        final UserDirectory directory = getUserDirectory();
        LoginManager login = directory.getLoginManager();

        // Handle the user-oriented, session-based login management for the KerberosLoginManager
        if (login instanceof SessionLoginManager session) {
            login = session.getWrappedLoginManager();
        }

        // If the KerberosLoginManager is, in fact, the LoginManager
        if (login instanceof KerberosLoginManager kerb) {
            return kerb;
        }

        // Else if the login manager is a hybrid login manager, try to get the KerberosLoginManager
        if (login instanceof HybridLoginManager hybrid) {
            // A hybrid manager may hold several managers; this asks it for the Kerberos one and
            // may still return null.
            return hybrid.getLoginManager(KerberosLoginManager.class,directory,null);
        }
        // Null tells the caller that no Kerberos manager exists, which it reports as a
        // configuration error.
        return null;
    }
}
