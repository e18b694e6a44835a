package com.bralatix.admin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.AbstractAuthenticator;
import com.bralatix.sdk.admin.Authenticator;
import com.bralatix.sdk.admin.ExternalAuthenticationServiceLogoutRequestException;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginMethod;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.admin.VerifiedExternalAuthenticationRedirect;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Delegates to an ordered list of sub-authenticators read from the hybrid_authenticators list;
 * list order decides which one is tried first and which one is the default.
 */
public class HybridAuthenticator
    extends AbstractAuthenticator
{
    public static final String HYBRID_ = "hybrid_";
    public static final String AUTHENTICATORS = "authenticators";
    public static final String SINGLETON = "singleton";
    public static final String TYPES = "types";

    private volatile GetProperty settings;
    private volatile HashMap<String, UserDirectorySubComponent<Authenticator>> types;
    private volatile ArrayList<UserDirectorySubComponent<Authenticator>> subauths;
    private volatile UserDirectorySubComponent<Authenticator> defaultAuth;

    private static final void logFatal(String msg) {
        logFatal(new ConfigurationException(msg));
    }
    private static final void logFatal(Throwable t) {
        Debug.logFatal(t, "There was a problem configuration the HybridAuthenticator");
    }

    /**
     * Builds a configuration key with the "hybrid_" prefix; for example ns("ldap") gives
     * "hybrid_ldap" and ns("ldap", "types") gives "hybrid_ldap_types".
     */
    public static final String ns(String part) {
        return ns(part, null);
    }
    public static final String ns(String part, String subpart) {
        if (subpart != null) {
            return HYBRID_ + part + "_" + subpart;
        }
        else {
            return HYBRID_ + part;
        }
    }

    /**
     * Replaces types and subauths with fresh collections, so a repeated init does not keep entries
     * from earlier runs. defaultAuth is reset as well, so no value from an earlier run stays.
     */
    private final void parseConfiguration(UserDirectory ud, GetProperty settings) {
        final Configuration config = ud.getConfiguration();

        types = new HashMap<>();
        subauths = new ArrayList<UserDirectorySubComponent<Authenticator>>();
        defaultAuth = null;

        final ArrayList<String> auths = new ArrayList<>();
        // The trailing 1 is passed as the fourth argument to loadList; an empty result is logged
        // as a fatal configuration problem.
        SimpleProperties.loadList(config, ns(AUTHENTICATORS), auths, 1);
        if (auths.isEmpty()) {
            logFatal(ns(AUTHENTICATORS) + " property is missing or incomplete.");
            // Returns with empty collections, so verifyLoginWithNoPrincipal has nothing to try
            // and reports a configuration problem. verifyLoginWithPrincipal then depends on defaultAuth.
            return;
        }

        for (String auth : auths) {
            String subAuthPropName = ns(auth);
            String clsname = SimpleProperties.loadString(config, subAuthPropName, null);
            if (clsname == null) {
                logFatal(subAuthPropName + " property is missing.");
                // Skips an entry that has no class name; later entries are still loaded.
                // Entries already added stay in place.
                continue;
            }
            try {
                final Class<? extends Authenticator> cls = Class.forName(clsname).asSubclass(Authenticator.class);
                // Sub-authenticators are singletons unless configured otherwise; the login manager
                // side uses false as its default instead.
                boolean singleton = SimpleProperties.loadBoolean(config, ns(auth, SINGLETON), true);
                final UserDirectorySubComponent<Authenticator> sub = new UserDirectorySubComponent<Authenticator>(cls, singleton, subAuthPropName, "HybridAuthenticator");
                // Creates an instance eagerly and discards it, so a bad class or constructor shows
                // up during init instead of on the first login.
                sub.getInstance(ud, settings);
                subauths.add(sub);
                // The first authenticator that loads becomes the fallback for principal types that
                // no other entry claims.
                if (defaultAuth == null) {
                    defaultAuth = sub;
                }
                // When two authenticators list the same principal type, the entry loaded later
                // replaces the earlier mapping.
                HybridLoginManager.addToMap(config, sub, ns(auth, TYPES), types);
            }
            catch (ClassCastException e) {
                logFatal(new ConfigurationException(subAuthPropName + " " + clsname + " is not an Authenticator", e));
            }
            catch (ClassNotFoundException e) {
                logFatal(new ConfigurationException(subAuthPropName + " " + clsname, e));
            }
        }
    }

    @Override
    public void init(UserDirectory ud, GetProperty settings) {
        super.init(ud, settings);
        this.settings = settings;
        parseConfiguration(ud, settings);
    }

    /**
     * The primary form of authentication is by verifying user credentials.
     */
    @Override
    public void verifyLogin(final TractionRequest req,
    						final TractionResponse res,
    						final Login<?> login,
    						boolean clientCertificateRequired)
    	throws UserDirectoryException
    {
    	/* Our algorithm is simply to find an authenticator by type.
    	 * If we don't find one, we try a series of alternative
    	 * Authenticators and they may or may not recognize the
    	 * user info.
    	 * 
    	 * The main key is the Principal, it will be null for a
    	 * simple username & password login. In that case, we 
    	 * try all authenticators until we find one that succeeds 
    	 * obtaining a principal.
    	 */

    	Principal principal = login.getPrincipal();
        // A login without a principal is tried against every sub-authenticator; one with a
        // principal goes to the sub-authenticator mapped to its type.
        if (principal == null) {

        	// this will be the case of a legacy Traction login
        	// with username and password.
        	verifyLoginWithNoPrincipal(req, res, login, clientCertificateRequired);
        }
    	else {
        	// in this case, we found a Principal and will know already
        	// which Authenticator is responsible for this login.
        	verifyLoginWithPrincipal(req, res, login, clientCertificateRequired);
        }
    }

    /**
     * Attempt to authenticate the login by finding a subauth that
     * will authenticate and associate a Principal with the login.
     */
    private final void verifyLoginWithNoPrincipal (
        final TractionRequest req,
    	final TractionResponse res,
    	final Login<?> login,
        boolean clientCertificateRequired)
    	throws UserDirectoryException
    {
	    Debug.auth.println("HybridAuthenticator: new user");
	
	    // The first credential failure wins over any later one and over a missing authenticator,
	    // so callers see the most relevant reason.
	    UserDirectoryException badlogin = null;
	    ConfigurationException misconfig = new ConfigurationException("No authentication service was available.");
	    final boolean testing = getUserDirectory().isForTesting();
	
	    for (UserDirectorySubComponent<Authenticator> sub : subauths) {
	
	        Authenticator authenticator = sub.getInstance(getUserDirectory(), settings);
	
	        if (authenticator == null) {
	            Debug.auth.println("HybridAuthenticator.verifyLoginWithNoPrincipal: failed to load Authenticator from ", sub);
	            // misconfig already holds the report; any credential failure is still thrown ahead
	            // of it.
	            continue;
	        }
	
	        // Skips JournalAuthenticator while the directory is in testing mode, so test logins
	        // are verified only by the other sub-authenticators.
	        if (authenticator instanceof JournalAuthenticator && testing) {
	            // skip the journal authenticator if we are for testing
	            continue;
	        }
	
	    	try {
	        	authenticator.verifyLogin(req, res, login, clientCertificateRequired);
	    
	            // if we get here, then we were
	            // able to verify the user so it
	            // doesn't matter if the last
	            // authenticator failed
	            Debug.logInfo(Debug.auth, "HybridAuthenticator: success using " + sub);
	            // On success, failures from earlier sub-authenticators are dropped and the later
	            // ones are not tried.
	            badlogin = null;
	            misconfig = null;
	            break;
	        }
	        catch (UserDirectoryException ex) {
	            // if an Authenticator fails to verify the user
	            // they throw an UserDirectoryException.
	            Debug.logWarning(Debug.auth, ex, "HybridAuthenticator: failed using " + sub);
	            if (badlogin == null) {
	            	badlogin = ex;
	            }
	        }
	    }
	    // If no sub-authenticator verified the login and none failed, misconfig is still set
	    // and is thrown.
	    if (badlogin != null) {
	        throw badlogin;
	    }
	    if (misconfig != null) {
	        throw misconfig;
	    }
    }

    private final void verifyLoginWithPrincipal(
        final TractionRequest req,
    	final TractionResponse res,
    	final Login<?> login,
        boolean clientCertificateRequired)
    	throws UserDirectoryException
    {
    	Principal principal = login.getPrincipal();
    	String type = principal.getType().getName();

    	// find the authenticator that is responsible for this specific type of Principal
    	UserDirectorySubComponent<Authenticator> sub = types.get(type); 
    	if (sub != null) {
    		Debug.auth.println("HybridAuthenticator: using ", sub, " for ", principal);
    	}

    	else {
    		// Falls back to the first loaded authenticator; if none loaded, sub is null here.
    		sub = defaultAuth;
    		Debug.auth.println("HybridAuthenticator: defaulting to ", sub, " for ", principal);
    	}

    	// we got the Authenticator that can handle this of Principal,
    	// hand off authenticating the login to that Authenticator
    	// for more info.
    	Authenticator auth = sub == null ? null : sub.getInstance(getUserDirectory(), settings);
    	if (auth == null) {
    		throw new ConfigurationException("No authentication service was available.");
    	}
    	// Unlike the loop above, a failure here is not caught and no other sub-authenticator is
    	// tried.
    	auth.verifyLogin(req, res, login, clientCertificateRequired);
    }

	@Override
    public final VerifiedExternalAuthenticationRedirect verifyExternalAuthenticationRedirect(
        TractionRequest request,
        TractionResponse response,
        String requestedLoginMethod)
        throws IOException, UserDirectoryException, ExternalAuthenticationServiceLogoutRequestException
    {
        // Sub-authenticators are tried in order; a null result means "not mine", and the first
        // non-null result is returned.
        Exception error = null;
        for (UserDirectorySubComponent<Authenticator> sub : subauths) {

            Authenticator authenticator = sub.getInstance(getUserDirectory(), settings);

            if (authenticator == null) {
                Debug.auth.println("HybridAuthenticator.verifyExternalAuthenticationRedirect: failed to load Authenticator from ", sub);
                continue;
            }

            try {
                VerifiedExternalAuthenticationRedirect verification =
                    authenticator.verifyExternalAuthenticationRedirect(request, response, requestedLoginMethod);
                if (verification == null) {
                    continue;
                }
                if (error != null) {
                    Debug.logInfo(Debug.auth, error, "HybridAuthenticator ignoring other verifyExternalAuthenticationRedirect failure on success");
                }
                return verification;
            }
            catch (ExternalAuthenticationServiceLogoutRequestException te) {
                // A logout request passes straight through and stops the loop, unlike other
                // exceptions, which are collected.
                throw te;
            }
            catch (Exception e) {
                if (error == null) {
                    error = e;
                }
                else {
                    // Later failures are attached to the first one, so one throw reports them all.
                    error.addSuppressed(e);
                }
            }
        }

        // Rethrows the first failure with its own type where the signature allows; any other
        // checked exception is wrapped.
        if (error != null) {
            if (error instanceof UserDirectoryException) {
                throw (UserDirectoryException)error;
            }
            if (error instanceof RuntimeException) {
                throw (RuntimeException)error;
            }
            if (error instanceof IOException) {
                throw (IOException)error;
            }
            throw new TractionRuntimeException(error);
        }

        // Null means no sub-authenticator recognised the redirect.
        return null;
    }

    @Override
    public final java.util.Set<String> verifyExternalLogoutRequest(TractionRequest request,
                                                                   String requestedMethodName)
    {
        Exception error = null;
        for (UserDirectorySubComponent<Authenticator> sub : subauths) {

            Authenticator authenticator = sub.getInstance(getUserDirectory(), settings);

            if (authenticator == null) {
                Debug.auth.println("HybridAuthenticator.verifyExternalLogoutRequest: failed to load Authenticator from ", sub);
                continue;
            }

            try {
                java.util.Set<String> sessionIds =
                    authenticator.verifyExternalLogoutRequest(request, requestedMethodName);
                // Null means this sub-authenticator did not handle the request, so the next one is
                // asked.
                if (null == sessionIds) continue;
                if (null != error) {
                    Debug.logInfo(Debug.auth, error, "HybridAuthenticator ignoring other verifyExternalLogoutRequest failure on success");
                }
                return sessionIds;
            }
            catch (Exception te) {
                if (error == null) {
                    error = te;
                }
                else {
                    error.addSuppressed(te);
                }
            }
        }

        if (null != error) {
            if (error instanceof MessageException) {
                throw (MessageException)error;
            }
            // Other exceptions are wrapped because this method declares no checked exceptions.
            throw new TractionRuntimeException(error);
        }

        return null;
    }

    @Override
    public final Iterable<? extends LoginMethod.PublishedDetails> getPublishedLoginMethods(Context context)
    {
        List<LoginMethod.PublishedDetails> methods = new ArrayList<>();
        for (UserDirectorySubComponent<Authenticator> sub : subauths) {
            Authenticator authenticator = sub.getInstance(getUserDirectory(), settings);
            if (authenticator == null) {
                Debug.auth.println("HybridAuthenticator.getExternalAuthenticationServices: failed to load Authenticator from ", sub);
                continue;
            }
            // Combines the login methods of every loaded sub-authenticator, keeping the order in
            // which they are configured.
            CollectionsUtil.addFromIterable(authenticator.getPublishedLoginMethods(context), methods);
        }
        return methods;
    }

    @Override
    public final LoginMethod onBeforeSendExternalAuthenticationRedirect(Context context, String externalAuthenticationServiceId)
    {
        for (UserDirectorySubComponent<Authenticator> sub : subauths) {
            Authenticator authenticator = sub.getInstance(getUserDirectory(), settings);
            if (authenticator == null) {
                Debug.auth.println("HybridAuthenticator.onBeforeSendExternalAuthenticationRedirect: failed to load Authenticator from ", sub);
                continue;
            }
            LoginMethod method = authenticator.onBeforeSendExternalAuthenticationRedirect(context, externalAuthenticationServiceId);
            if (method != null) {
                return method;
            }
        }
        return null;
    }

    @Override
    public final <A extends Authenticator> A getAuthenticator(Class<A> filter) {
        for (UserDirectorySubComponent<Authenticator> sub : subauths) {
            Authenticator authenticator = sub.getInstance(getUserDirectory(), settings);
            if (authenticator == null) {
                continue;
            }
            // Each sub-authenticator is asked in turn, and the first non-null match is returned.
            A result = authenticator.getAuthenticator(filter);
            if (result != null) {
                return result;
            }
        }
        return null;
    }
}
