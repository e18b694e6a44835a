/*
 * Combines several sub-authenticators, loaded from the "hybrid" configuration namespace, into one
 * authenticator. A login whose principal is known goes to the sub-authenticator that lists the
 * principal's type name under its hybrid "types" property. If no sub-authenticator lists it, the
 * login goes to the first loaded one. Logins with no principal are offered to each
 * sub-authenticator in order until one succeeds. External redirect checks, logout checks and
 * login-method calls are likewise tried across the sub-authenticators in load order, and the first
 * non-null answer wins.
 */
package com.bralatix.admin;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.AbstractAuthenticator;
import com.bralatix.sdk.admin.Authenticator;
import com.bralatix.sdk.admin.ExternalAuthenticationServiceLogoutRequestException;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginMethod;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryComponent;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.admin.VerifiedExternalAuthenticationRedirect;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class HybridAuthenticator extends AbstractAuthenticator {
    
    //-----------------------------------------------------------------------
    
    public static final String NS_HYBRID = "hybrid";

    public static final String TYPES = "types";

    /**
     * Builds the configuration key for key inside the "hybrid" namespace; the two-argument form
     * nests subkey under key first.
     */
    public static final String hybridNs(String key) { return SimplePropertyNameMapper.ns(NS_HYBRID, key); }

    public static final String hybridNs(String key, String subkey) { return SimplePropertyNameMapper.ns(NS_HYBRID, SimplePropertyNameMapper.ns(key, subkey)); }
    
    //-----------------------------------------------------------------------

    public static final <T> void addToMap(Configuration config, T sub, String key, Map<String,T> map) {
        // Each value of the list property key becomes a map key pointing at sub.
        SimpleProperties.loadList(config, key).forEach(x -> map.put(x, sub));
    }
    
    /**
     * For every sub-component and every tracked property name in maps, reads the list stored under
     * hybrid, then the component's name, then the property name. Each listed value is added to
     * that property's builder, pointing at the component. Example: if a sub named "primary" lists
     * "staff" and "guest" under types, both names map to it.
     */
    public static final <T extends UserDirectoryComponent> void addHybridMappings(
            UserDirectory directory,
            List<T> subs,
            Map<String, ImmutableMap.Builder<String,T>> maps) {
        
        GetProperty hybridNs = directory.getConfiguration().getNamespace(NS_HYBRID);

        //-- for each sub-authenticator
        for(var sub : subs) {
            var subNs = hybridNs.getNamespace(sub.getName());

            //-- do the loop for each hybrid property we track
            for(var e : maps.entrySet()) {
                SimpleProperties.loadList(subNs, e.getKey()).forEach(key -> e.getValue().put(key, sub));
            }
        }
    }

    //-----------------------------------------------------------------------
    
    private final Map<String,Authenticator> types;
    
    /**
     * Sub-authenticators in load order; that order decides precedence in every loop below.
     */
    private final List<Authenticator> subAuths;
    
    private volatile Authenticator defaultAuth;
    
    public HybridAuthenticator(UserDirectory directory, String namespace) {
        super(directory, namespace);

        this.subAuths = UserDirectory.getUserDirectoryComponentFactory().loadSubAuthenticators(directory, NS_HYBRID);
        
        ImmutableMap.Builder<String, Authenticator> types = ImmutableMap.builder();
        // Only the types property is tracked. ImmutableMap's build() throws when a type name is
        // listed by two sub-authenticators, so such a configuration fails construction.
        addHybridMappings(directory, subAuths, ImmutableMap.of(TYPES, types));
        
        this.types = types.build();
        // getFirst throws on an empty list, so at least one sub-authenticator must be configured.
        this.defaultAuth = subAuths.getFirst();
    } 

    public void verifyLogin(TractionRequest req, TractionResponse res, Login<?> login) throws UserDirectoryException {
        // A known principal selects one sub-authenticator; without one, each sub-authenticator is
        // tried in turn.
        if (login.hasPrincipal()) {
            verifyLoginWithPrincipal(req, res, login);
        } else {
            verifyLoginWithNoPrincipal(req, res, login);
        }
    }
    
    @Override
    public final VerifiedExternalAuthenticationRedirect verifyExternalAuthenticationRedirect(TractionRequest request, 
            TractionResponse response, String requestedLoginMethod) 
            throws IOException, UserDirectoryException, ExternalAuthenticationServiceLogoutRequestException {
        
        Exception error = null;
        
        //-- ask each sub-authenticator in turn to do its best to verify
        for(var subAuth : subAuths) {
            try {
                var verification = subAuth.verifyExternalAuthenticationRedirect(request, response, requestedLoginMethod);
                if(verification != null) {
                    if(error != null) {
                        Debug.logInfo(Debug.auth, error, "HybridAuthenticator ignoring other verifyExternalAuthenticationRedirect failure on success");
                    }
                    return verification;
                }
            } catch(ExternalAuthenticationServiceLogoutRequestException e) {
                // A logout request is propagated at once and ends the loop, even if a later
                // sub-authenticator could have verified the redirect.
                throw e;
            } catch(Exception e) {
                // The first failure is kept, and later ones are attached to it as suppressed
                // exceptions.
                if(error == null) {
                    error = e;
                } else {
                    error.addSuppressed(e);
                }
            }
        }
        // Reached only when no sub-authenticator returned a verification. The switch rethrows the
        // first failure under its own declared type and wraps any other checked exception.
        if(error != null) {
            switch(error) {
            case UserDirectoryException x: throw x;
            case RuntimeException x: throw x;
            case IOException x: throw x;
            default: throw new TractionRuntimeException(error);
            }
        }
        // Every sub-authenticator returned null without failing.
        return null;
    }
    
    @Override
    public final Set<String> verifyExternalLogoutRequest(TractionRequest request, String requestedMethodName) {
        Exception error = null;
        // Same first-success policy as the redirect check, but here every exception is collected
        // rather than any being rethrown early.
        for(var subAuth : subAuths) {
            try {
                var sessionIds = subAuth.verifyExternalLogoutRequest(request, requestedMethodName);
                if(sessionIds != null) {
                    if(error != null) {
                        Debug.logInfo(Debug.auth, error, "HybridAuthenticator ignoring other verifyExternalLogoutRequest failure on success");
                    }
                    return sessionIds;
                } 
            } catch(Exception e) {
                if(error == null) {
                    error = e;
                } else {
                    error.addSuppressed(e);
                }
            }
        }

        if(error != null) {
            // MessageException is rethrown as it is, and this method declares no checked
            // exceptions, so it must be unchecked. Every other failure is wrapped.
            if(error instanceof MessageException e) {
                throw e;
            } else {
                throw new TractionRuntimeException(error);
            }
        }
        
        return null;
    }
    
    @Override
    public final Iterable<? extends LoginMethod.PublishedDetails> getPublishedLoginMethods(Context context) {
        List<LoginMethod.PublishedDetails> methods = new ArrayList<>();
        for(var subAuth : subAuths) {
            // Methods are concatenated in sub-authenticator order, with no duplicates removed.
            CollectionsUtil.addFromIterable(subAuth.getPublishedLoginMethods(context), methods);
        }
        return methods;
    }

    @Override
    public final LoginMethod onBeforeSendExternalAuthenticationRedirect(Context context, String methodName) {
        // The first sub-authenticator to return a method wins; later ones are not called.
        for(var subAuth : subAuths) {
            var m = subAuth.onBeforeSendExternalAuthenticationRedirect(context, methodName);
            if(m != null) {
                return m;
            }
        }
        return null;
    }

    @Override
    public final <A extends Authenticator> A getAuthenticator(Class<A> clazz) {
        // Delegates to each sub-authenticator's own lookup and returns the first non-null match,
        // or null when none matches.
        return subAuths.stream()
                .map(x -> x.getAuthenticator(clazz))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    // -----------------------------------------------------------------------

    public final Authenticator getAuthenticator(PrincipalType type) {
        // Returns null when no sub-authenticator listed this type name;
        // getAuthenticator(Principal) then falls back to defaultAuth.
        return types.get(type.getName());
    }
    
    private final void verifyLoginWithPrincipal(TractionRequest req, TractionResponse res, Login<?> login) throws UserDirectoryException {
        Authenticator auth = getAuthenticator(login.getPrincipal());
        // Reached only if the fallback itself is null, since unmapped types already resolve to
        // defaultAuth.
        if(auth == null) {
            throw new ConfigurationException("No authentication service was available.");
        }
        auth.verifyLogin(req, res, login);
    }

    private final Authenticator getAuthenticator(Principal principal) {
        Authenticator sub = getAuthenticator(principal.getType());
        if(sub == null) {
            Debug.auth.println(getClass().getSimpleName(), ": defaulting to ", defaultAuth, " for ", principal);
            return defaultAuth;
        }
        Debug.auth.println(getClass().getSimpleName(), ": using ", sub, " for ", principal);
        return sub;
    }
    
    private final void verifyLoginWithNoPrincipal(
            TractionRequest req,
            TractionResponse res,
            Login<?> login) throws UserDirectoryException {
        
        Debug.auth.println("HybridAuthenticator: new user");
        UserDirectoryException loginFailure = null;

        // isForUse lets the journal authenticator join the no-principal attempts it would
        // otherwise skip.
        boolean forUse = getUserDirectory().isForUse();
                
        for(var subAuth : subAuths) {
            if(subAuth instanceof JournalAuthenticator) {
                //-- we are doing a "no principal" start, so skip journal naturally
                if(forUse) {
                    // -- but respect ForUse, it is an override
                } else {
                    continue;
                }
            }
            try {
                subAuth.verifyLogin(req, res, login);
                // Clearing the failure lets a later success win over an earlier
                // sub-authenticator's error.
                loginFailure = null;
                Debug.logInfo(Debug.auth, "HybridAuthenticator: success using "+subAuth);
                break;
            } catch(UserDirectoryException e) {
                Debug.logWarning(Debug.auth, e, "HybridAuthenticator: failed using "+subAuth);
                if(loginFailure == null) {
                    loginFailure = e;
                }
            }
        }
        // When every attempt fails, the first sub-authenticator's error is thrown, not the last
        // one's.
        if(loginFailure != null) {
            throw loginFailure;
        }
    }
    
}
