/*
 * Extends the Jespa authenticator so that a configured service account can act as another user.
 * After the parent's check passes, a login whose name matches the service account gets the name
 * and principal of the user in the X-Traction-runas-user header, or Visitor when that header is
 * absent. getLoginFromUsername resolves that name from a valid user atom, or else from an Active
 * Directory search, and falls back to Visitor when the search finds nothing.
 */
package com.bralatix.admin.jespa;

import com.google.common.collect.ImmutableList;
import com.bralatix.admin.ldap.LdapAttributes;
import com.bralatix.admin.ldap.LdapConfig;
import com.bralatix.admin.ldap.LdapConnector;
import com.bralatix.admin.ldap.LdapQueryFilterArgument;
import com.bralatix.admin.ldap.SimplestLdapQueryFilterArgument;
import com.bralatix.admin.ntlm.NtlmConfig;
import com.bralatix.admin.ntlm.NtlmLogin;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.util.List;

import tsi.sdk.admin.principal.ActiveDirectoryType;
import tsi.sdk.admin.principal.Visitor;

public class SubstitutingJespaAuthenticator extends JespaAuthenticator {

    //-----------------------------------------------------------------------
    // Constants
    //-----------------------------------------------------------------------
    
    public static final String SERVICE_ACCOUNT_PROPERTY = "subst_svc_acct";
    
    
    //-----------------------------------------------------------------------
    // Fields
    //-----------------------------------------------------------------------

    private final NtlmConfig ntlm;
    /**
     * Supplies the LDAP config, the connector and the principal construction used when a run-as
     * user has no valid atom.
     */
    private final ActiveDirectoryType type;

    /**
     * Null when the subst_svc_acct property is not configured, which turns substitution off in
     * verifyLogin.
     */
    protected final String serviceAccount;


    //-----------------------------------------------------------------------
    // Public Init
    //-----------------------------------------------------------------------

    public SubstitutingJespaAuthenticator(final UserDirectory directory, final String name) {
        super(directory, name);

        this.ntlm = NtlmConfig.getInstance(directory);
        this.type = ntlm.getPrincipalType();
        
        final Configuration config = directory.getConfiguration();
        serviceAccount = SimpleProperties.loadString(config, SERVICE_ACCOUNT_PROPERTY, null);

        Debug.auth.println("SubstitutingJespaAuthenticator: intialized with service account: ", serviceAccount);
    }

    /**
     * The name stays as given unless the directory search finds no entry, in which case both the
     * name and the principal become Visitor. A principal that cannot be built from found
     * attributes throws an unchecked TractionRuntimeException instead of falling back.
     */
    public SubstLoginInfo getLoginFromUsername(String username) {
        SubstLoginInfo ret = new SubstLoginInfo();
        ret.username = username;

        // first check to see if we already have a valid user atom for this user
        final User_ user = Engine.atoms.getUser(username);
        // An atom that exists but is not valid is treated like a missing one and goes on to the
        // directory search.
        if (user != null && user.isValid()) {
            ret.principal = user.getPrincipalImpl();
        }
        
        // if not, search for the user inside AD and build a principal using 
        // the information returned by the LDAP query
        else {
            final LdapConfig ldapConfig = type.getLdapConfig();
            final String filterExpr = ldapConfig.getLoginSearch();
            // The requested name is passed to the configured login search expression under the key
            // username.
            final List<LdapQueryFilterArgument> filterArgs = ImmutableList.<LdapQueryFilterArgument>of(new SimplestLdapQueryFilterArgument("username", username));
            final LdapConnector ldap = type.getLdapConnector();
            final LdapAttributes attributes = ldap.findAttributesSingle(filterExpr, filterArgs,
                    ldapConfig.getActiveDirectoryAttributes(), username);

            // For example, the header names jdoe, there is no valid atom and the search returns
            // null, so the login becomes Visitor with the Visitor singleton principal.
            if (attributes == null) {
                Debug.auth.println("SubstitutingJespaAuthenticator: username=", username, " not found, using Visitor");
                ret.username = "Visitor";
                ret.principal = Visitor.getInstance();
            }
            else {
                ret.principal = type.getPrincipalForAttributes(attributes);
                if (ret.principal == null) {
                    throw new TractionRuntimeException("SubstitutingJespaAuthenticator: Sorry, but no account was returned for username=" + username);
                }
            }
        }
        return ret;
    }


    //-----------------------------------------------------------------------
    // Jespa Inteface
    //-----------------------------------------------------------------------
    @Override
    public void verifyLogin(
            final TractionRequest req, final TractionResponse res, final Login login) 
            throws UserDirectoryException {
        
        // The parent check runs first. If it throws, no substitution happens, so only a login that
        // passed normal verification can have its identity swapped.
        super.verifyLogin(req, res, login);

        // The match ignores case, so a login as SVC_ACCT matches a configured svc_acct. Every
        // other user passes through unchanged.
        if (serviceAccount != null && login.getUsername().equalsIgnoreCase(serviceAccount)) {
            Debug.auth.println("SubstitutingJespaAuthenticator: authenticated service account");
            String runAsUsername = req.getHeader("X-Traction-runas-user");
            // if a runas user header wasn't set then we'll default to Visitor
            if (runAsUsername == null) {
                runAsUsername = "Visitor";
            }
            // now get the login information for the runas user
            SubstLoginInfo newinfo = getLoginFromUsername(runAsUsername);
            // now substitute the runas user's identity into the login
            if (login instanceof NtlmLogin) {
                ((NtlmLogin) login).forceSetUsername(newinfo.username);
            } else {
                login.setUsername(newinfo.username);
            }
            // The principal is set after the name, so the login carries the run-as identity in
            // both fields and no longer carries the service account's.
            login.setPrincipal(newinfo.principal);
            Debug.auth.println("SubstitutingJespaAuthenticator: set login to " + login);
        }
        
    }
    
    
    //-----------------------------------------------------------------------
    // Inner Classes
    //-----------------------------------------------------------------------
    public class SubstLoginInfo {

        /**
         * May differ from the requested name: it is set to Visitor when the directory search finds
         * no match.
         */
        public String username;
        public Principal principal;
    }

}
