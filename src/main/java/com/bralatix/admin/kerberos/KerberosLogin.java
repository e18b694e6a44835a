package com.bralatix.admin.kerberos;

import com.google.common.collect.ImmutableList;
import com.bralatix.admin.ldap.LdapAttributes;
import com.bralatix.admin.ldap.LdapConfig;
import com.bralatix.admin.ldap.LdapQueryFilterArgument;
import com.bralatix.admin.ldap.SimplestLdapQueryFilterArgument;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AbstractLogin;
import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginKey;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.RevalidatingLogin;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.kerberos.KerberosDetails;
import com.tractionsoftware.kerberos.NegTokenInit;
import com.tractionsoftware.kerberos.NegTokenTarg;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import tsi.sdk.admin.principal.ActiveDirectoryType;

public class KerberosLogin extends RevalidatingLogin<KerberosLogin> {

    /**
     * Serializable form of a login that carries the ticket lifetime, so a restored login keeps it.
     */
    static final class Key extends AbstractLogin.AbstractLoginKey<KerberosLogin> {
        private static final long serialVersionUID = 3024337840976582257L;

        private long sessionTicketLifetimeInSeconds;

        public Key(final KerberosLogin login) {
            super(login);
            this.sessionTicketLifetimeInSeconds = login.sessionTicketLifetimeInSeconds;
        }

        @Override
        protected KerberosLogin createLogin() {
            final KerberosLogin login = new KerberosLogin();
            copyTo(login);
            return login;
        }

        @Override
        protected void copyTo(KerberosLogin login) {
            super.copyTo(login);
            // Without this line a restored login would have a ticket lifetime of zero.
            login.sessionTicketLifetimeInSeconds = sessionTicketLifetimeInSeconds;
        }
    }
    
    private long sessionTicketLifetimeInSeconds;

    /**
     * Gets the {@link KerberosLogin} for a Kerberos authentication and authorization process.
     * @param kerbConf the Kerberos configuration
     * @param req the current request
     * @param login the login identity to reuse or convert
     * @param loginDuration the duration in milliseconds for use by the created {@link Login}
     * @return the login
     */
    public static KerberosLogin getLogin(final KerberosConfig kerbConf,
                                         final TractionRequest req,
                                         final Login<?> login,
                                         final long loginDuration) {
        // already a Kerberos login
        if (login instanceof KerberosLogin kerb) {
            // An existing Kerberos login is returned as it is, keeping its original duration and
            // ticket lifetime.
            Debug.auth.println("KerberosLogin.getLogin: returning login ",login);
            return kerb;
        } else {
            // convert another kind of login into a Kerberos login
            Debug.auth.println("KerberosLogin.getLogin: converting login to KerberosLogin for ",login.getUsername()," (",login.getPrincipal(),")");
            // The converted login uses loginDuration as both its duration and its ticket lifetime.
            return new KerberosLogin(
                    login.getUsername(),
                    login.getPrincipal(),
                    req.getClientCertificate(),
                    login.getLastAuthenticated(),
                    loginDuration, loginDuration);
        }
    }


    public static ResolvedUserWithPrincipal resolveUserWithPrincipal(final KerberosConfig kerb,
                                                                     final ActiveDirectoryType type,
                                                                     final KerberosDetails krbDetails) {

        String userName = krbDetails.getUserName();

        // A missing name or the literal "Visitor" resolves to the visitor identity without any
        // LDAP lookup.
        if (userName == null || "Visitor".equals(userName) ) {
            return ResolvedUserWithPrincipal.visitor();

        } else {
            final List<String> defaultDomains = kerb.getDefaultDomains();

            // default the domain being searched based on the value from the
            // kerberos token, or the configured default domains.
            String searchDomain;

            String domain = krbDetails.getDomain();
            // With no domain in the ticket, the first configured default domain is searched, or
            // the wildcard "*" when none is configured.
            if (domain == null) {
                // if no domain, use the first default domain
                // or the default value
                if (defaultDomains.isEmpty())
                    searchDomain = "*";
                else
                    searchDomain = defaultDomains.get(0);
            } else {
                // if a domain is explicitly provided, check it

                // the domain is specifically set as one we prefer
                if (kerb.getDefaultDomainsOnly() && !defaultDomains.isEmpty()) {
                    // someone provided an unsupported domain name
                    if (!StringUtil.containsIgnoreCase(defaultDomains, domain)) {
                        Debug.auth.println("KerberosLogin: ",domain," is not one of the eligible domains. [INVALID]");
                        final String msg = "Sorry, but accounts from the "+domain+" domain are not permitted.";
                        throw new MessageException(msg);
                    }
                }

                // this is a fully qualified domain, or we're allowing any domain
                searchDomain = domain;
            }

            // resolve the userName -> DN
            final LdapConfig ldapConfig = type.getLdapConfig();
            final String filterExpr = ldapConfig.getLoginSearch();
            // The login search expression is filled with these two named arguments.
            final List<LdapQueryFilterArgument> filterArgs = ImmutableList.of(
                    new SimplestLdapQueryFilterArgument("username", userName),
                    new SimplestLdapQueryFilterArgument("domain",   searchDomain));

            final LdapAttributes ldapAttrs = type.getLdapConnector().findAttributesSingle(
                    filterExpr, filterArgs, ldapConfig.getActiveDirectoryAttributes(), userName);

            // A user the directory cannot find is still logged in, but as visitor.
            if (ldapAttrs == null) {
                // login is valid, caller must configure an appropriate access rule.
                Debug.auth.println("KerberosLogin: username=",userName," not found, using Visitor");
                return ResolvedUserWithPrincipal.visitor();
            } else {
                Debug.auth.println("KerberosLogin: username=",userName," domain=",searchDomain," -> ",ldapAttrs.getDistinguishedName());
                final Principal principal = type.getPrincipalForAttributes(ldapAttrs);
                if (principal != null && principal.isValid()) {
                    // retrieve the TP user name from the principal if there is one
                    final User tractionUser = principal.getTractionUser();
                    if (tractionUser != null && tractionUser.isNamedAccount()) {

                        // change the user name of the login so we're
                        // guaranteed to have a valid User LID

                        final String tractionUserName = tractionUser.getName();
                        // The local account name takes priority over the ticket name, so that the
                        // login names an existing user.
                        if (!Objects.equals(userName, tractionUserName)) {
                            Debug.auth.println("KerberosLogin: changing local login username from ",userName," to match TeamPage account user name ",tractionUserName);
                            userName = tractionUser.getName();
                        }
                    }
                    return new ResolvedUserWithPrincipal(userName, principal);
                } else {
                    // A user that was found in the directory but has no valid principal is treated
                    // as a configuration error, not as a user failure.
                    throw new ConfigurationException("No user security principal could be identified for the user name '" + userName + "'.");
                }
            }
        }
    }


    /**
     * Creates an {@link KerberosLogin} for a Kerberos authentication and
     * authorization process.
     * @param req the current request
     * @param kerb the Kerberos configuration
     * @param negToken the SPNEGO init token
     * @param krbDetails the details taken from the Kerberos ticket
     * @param negTokenTarg the SPNEGO response token
     * @param loginDuration the duration that the Login should remain valid
     * @param sessionTicketLifetimeInSeconds the lifetime of the session ticket
     * @return the login
     * @throws MessageException
     */
    public static KerberosLogin createInstance(
            final TractionRequest req,
            final KerberosConfig kerb,
            final NegTokenInit negToken,
            final KerberosDetails krbDetails,
            final NegTokenTarg negTokenTarg,
            final long loginDuration,
            final long sessionTicketLifetimeInSeconds ) {

        // this throws a MessageException if there is a policy violation
        final ResolvedUserWithPrincipal userWithPrincipal = resolveUserWithPrincipal(kerb, kerb.getPrincipalType(), krbDetails);

        // The authentication time is set to now because the ticket has just been validated.
        return new KerberosLogin(userWithPrincipal.getUserName(),
                                 userWithPrincipal.getPrincipal(),
                                 req.getClientCertificate(),
                                 new Date(), // lastAuthenticated
                                 // the duration of this login instance,
                                 // and the sessionTicketLifetimeInSeconds
                                 loginDuration,
                                 sessionTicketLifetimeInSeconds);
    }

    
    // used when recreating a login from its key
    protected KerberosLogin() {
        
    }

    private KerberosLogin(final String username,
                          final Principal principal,
                          final ClientCertificate certificate,
                          final Date lastAuthenticated,
                          final long sessionTicketLifetimeInSeconds) {
        // The -99L passed here is the duration used by copies made for revalidation.
        this(username, principal, certificate, lastAuthenticated, -99L, sessionTicketLifetimeInSeconds);
    }

    private KerberosLogin(final String username,
                          final Principal principal,
                          final ClientCertificate certificate,
                          final Date lastAuthenticated,
                          final long duration,
                          final long sessionTicketLifetimeInSeconds) {
        super(username,principal,certificate,lastAuthenticated,duration);
        this.sessionTicketLifetimeInSeconds = sessionTicketLifetimeInSeconds;
    }

    @Override
    public LoginKey<KerberosLogin> getLoginKey() {
        return new Key(this);
    }

    @Override
    protected KerberosLogin createCopyForRevalidation(final TractionRequest req) {
        // The copy takes the client certificate from the current request and keeps the original
        // authentication time and ticket lifetime.
        return new KerberosLogin(getUsername(), getPrincipal(), req.getClientCertificate(), getLastAuthenticated(), sessionTicketLifetimeInSeconds);
    }

}
