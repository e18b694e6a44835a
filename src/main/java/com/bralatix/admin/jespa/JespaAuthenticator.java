package com.bralatix.admin.jespa;

import com.bralatix.admin.ntlm.NtlmAuthenticator;
import com.bralatix.admin.ntlm.NtlmLogin;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.util.log.Debug;

import java.util.HashMap;
import java.util.Map;

import jcifs.smb1.smb1.NtlmPasswordAuthentication;
import jcifs.smb1.smb1.SmbException;

import jespa.security.SecurityProvider;
import jespa.security.SecurityProviderException;

/**
 * NTLM authentication through the Jespa security provider: the credentials of the login are checked with the
 * domain controller that the directory's "jespa_" properties name (jespa_jespa.bindstr, which also tells
 * NtlmConfig to leave the JCIFS settings to Jespa) instead of an SMB logon. Users and principals are resolved
 * as for NtlmAuthenticator.
 */
public class JespaAuthenticator extends NtlmAuthenticator {

    private final SecurityProvider provider;

    public JespaAuthenticator(final UserDirectory directory, final String name) {
        super(directory, name);
        final Map<String, String> properties = new HashMap<>();
        directory.getConfiguration().getNamespace("jespa").forEach(properties::put);
        provider = new SecurityProvider(properties);
        Debug.auth.println("JespaAuthenticator intialized.");
    }

    @Override
    protected NtlmLoginResult tryNtlmLogin(final TractionRequest req, final Login<?> login, final NtlmLogin ntlmLogin) {
        final NtlmLoginResultBuilder builder = new NtlmLoginResultBuilder();
        try {
            for (final NtlmPasswordAuthentication ntlm : ntlmLogin.getNtlm()) {
                try {
                    Debug.auth.println("JespaAuthenticator.verifyLogin: trying domain=", ntlm.getDomain());
                    provider.authenticate(ntlm.getDomain(), ntlm.getUsername(), ntlm.getPassword());
                    login.setPrincipal(ntlmLogin.getPrincipal());
                    login.setLastAuthenticated(req.getTodaysDate());
                    builder.onSuccess();
                    break;
                } catch (SecurityProviderException e) {
                    Debug.auth.println("JespaAuthenticator.verifyLogin: login failure/error: ", e.getMessage());
                    // a rejected account or password is a failed attempt, as the domain controller's NT status says
                    builder.onError(e.isBadCredentials() ? new SmbException(SmbException.NT_STATUS_WRONG_PASSWORD, false) : e);
                }
            }
        } finally {
            ntlmLogin.reset();
        }
        return builder.build();
    }
}
