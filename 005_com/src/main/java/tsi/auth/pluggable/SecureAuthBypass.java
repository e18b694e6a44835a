package tsi.auth.pluggable;

import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.util.Collection;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.admin.security.ServerPort;
import tsi.http.TsiServletRequest;
import tsi.sdk.Context_;

/**
 * Instances of this class are UUID keys into shortlived, internal-to-a-single-JVM maps
 * that represent a username for which authentication is to be skipped. These keys are communicated 
 * to the WebDAV component of server administration through a custom HTTP request header.
 * The key-value may not be shared with anything situated outside the server's TCP connection to itself.
 * <p>
 * The purpose of such keys is to allow the WebDAV machinery to impersonate Traction users, so that
 * WebDAV access matches the permissions of the user who created the key. A key is only accepted
 * on the internal WebDAV connection and only together with the user name it was created for.
 */
public final class SecureAuthBypass implements AutoCloseable
{
    /**
     * <i>Not</i> X-Traction-Auth
     */
    public static final String HEADER_NAME = "X-Traction-Auth-Internal";

    /**
     * This string is prepended to the UUID encoded as the password, which enables
     * the WebDAV code to tell if a UUID was submitted as the password.
     */
    private static final String TOKEN_ENCODING_KEY_PREFIX = "*>>";

    /**
     * Produced by the {@link SecureAuthBypass#check(Login, TsiServletRequest)}.
     */
    public enum CheckResult
    {
        /** There was no key */
        NOT_PRESENT(false, false),
        
        /** The request passed the security criteria and the UUID key links to the login user */
        ALLOWED(true, true),
        
        /**
         * The request was not made through the internal WebDAV connection.
         */
        DENIED_NON_WEBDAV(false, true), 
        
        /**
         * The UUID key was not linked to the user name involved in the current login.
         */
        DENIED_KEY_USER_MISMATCH(false, true);
        
        private final boolean allowed;
        private final boolean present;
        private final boolean securityProblem;
        
        private CheckResult(boolean allowed, boolean present)
        {
            this.allowed = allowed;
            this.present = present;
            // Derived rather than passed in, so a value can never be both allowed and not present;
            // only the two DENIED values come out as security problems.
            this.securityProblem = !allowed && present;
        }

        public final boolean isAllowed()
        {
            return allowed;
        }
        
        public final boolean isPresent()
        {
            return present;
        }

        public final boolean securityProblem()
        {
            return securityProblem;
        }
    }
    
    /**
     * Global in-JVM map from the {@link UUID} keys to {@link SecureAuthBypass} instances so that
     * incoming requests' UUID-named user can be easily recognized as being allowable in that way. 
     */
    private static final class Registry
    {
        /**
         * Determines if a given character array has the form of a secure auth bypass password token.
         * @param pw
         * @return true if it's a secure auth bypass token
         */
        public final boolean isKey(char[] pw)
        {
            final UUID key = getKeyFromPasswordToken(pw);
            
            return key != null;
        }
        
        /**
         * Creates a new TOKEN for the given user
         */
        public final SecureAuthBypass createNew(User_ user)
        {
            final UUID key = createKey();
            final SecureAuthBypass bypass = createInstance(user, key);
            
            key2bypass.put(key, bypass);
            
            return bypass;
        }
        
        public final SecureAuthBypass remove(UUID key)
        {
            return key == null ? null : key2bypass.remove(key);
        }

        public final CheckResult check(Login<?> login, TsiServletRequest req)
        {
            if (login == null)
            {
                return CheckResult.NOT_PRESENT;
            }
            
            // A password without the prefix, or with a prefix followed by text that does not parse
            // as a UUID, yields null and the whole check ends as NOT_PRESENT.
            final UUID key = getKeyFromPasswordToken(login.getPassword());
                
            if (key != null)
            {
                final SecureAuthBypass bypass = key2bypass.get(key);
                
                // An unknown or already expired key gives a null bypass, so it falls into the
                // mismatch branch rather than being treated as absent.
                if (isSameUser(bypass, login.getUsername()))
                {
                    // Local and non-local requests both reach ALLOWED only through
                    // isInternalWebdavRequest; the local test decides no more than which messages
                    // get logged.
                    if (req.isLocalRequest())
                    {
                        final boolean isWebdavPort = req.isInternalWebdavRequest();
                
                        if (isWebdavPort)
                        {
                            Debug.auth.println("SecureAuthBypass.allowBypass: ok for user=", bypass.userName, " (WebDAV port)");
                            return CheckResult.ALLOWED;
                                    
                        }
                        else
                        {
                            Debug.auth.println("req.getPort(): ", req.getPort());
                            Debug.auth.println("WEBDAV_PORT: ", ServerPort.getWebdavPortInfo());
                            
                            return CheckResult.DENIED_NON_WEBDAV;
                        }
                    }
                    else
                    {
                        Debug.auth.println("SecureAuthBypass.allowBypass() taking countermeasures to avoid lockout.");
                        
                        Debug.auth.println("socket.getLocalAddress(): ", req.getLocalAddr());
                        Debug.auth.println("socket.getInetAddress(): ", req.getRemoteAddr());
                                
                        if (req.isInternalWebdavRequest())
                        {
                            Debug.auth.println("SecureAuthBypass.allowBypass() port matches");
                            return CheckResult.ALLOWED;
                        }
                        else 
                        {
                            Debug.logWarning("SecureAuthBypass request made on non-WebDAV port " + req.getPort());
                            return CheckResult.DENIED_NON_WEBDAV;
                        }
                    } 
                }
                else
                {
                    // The key may be unknown (e.g. already expired), in which case there is no bypass
                    Debug.logWarning("SecureAuthBypass: key,user mismatch user=" + (bypass != null ? bypass.userName : null) + " login=" + login.getUsername());
                    // Returned both for a key that is missing from the registry and for a key that
                    // belongs to another user name.
                    return CheckResult.DENIED_KEY_USER_MISMATCH;
                }
            }
            else
            {
                return CheckResult.NOT_PRESENT;
            }
        }
         
        public final void expire(SecureAuthBypass bypass)
        {
            // Removing a key that is not present does nothing, so closing the same instance twice
            // is harmless.
            key2bypass.remove(bypass.getKey());
        }
        
        public final void expire(Collection<SecureAuthBypass> bypasses)
        {
            bypasses.forEach(this::expire);
        }
        
        private static boolean isSameUser(SecureAuthBypass bypass, String loginName)
        {
            if (bypass == null || loginName == null)
            {
                return false;
            }
            
            final String userName = bypass.userName;
            
            // Comparison ignores case and any leading "DOMAIN\" part, so "CORP\Jane" matches
            // "jane".
            if (stripDomain(userName).equalsIgnoreCase(stripDomain(loginName)))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        
        /**
         * @param name
         * @return the name without a leading backslash-separated domain part
         */
        private static String stripDomain(String name)
        {
            // Only the first backslash is cut; "A\B\c" becomes "B\c". A name ending in a backslash
            // becomes empty.
            int bslash = name.indexOf('\\');
            
            return bslash != -1 
                ? name.substring(bslash + 1) 
                : name;
        }
        
        /** Contains the in-process registry of all valid UUID tokens, which could be quite a lot in a busy server */
        private final ConcurrentMap<UUID, SecureAuthBypass> key2bypass = new ConcurrentHashMap<>();
        
        private static final UUID createKey()
        {
            return UUID.randomUUID();
        }
        
        /**
         * @param pw taken from a login attempt
         */
        private static final UUID getKeyFromPasswordToken(char[] pw)
        {
            // A null or zero-length password goes no further and yields null.
            if (ArrayUtils.isEmpty(pw))
            {
                return null;
            }
            else
            {
                return getKeyFromPasswordToken(String.valueOf(pw));
            }
        }
        
        /**
         * @param passwordToken taken from a login attempt
         * @return the UUID for the given password token, or null
         */
        private static final UUID getKeyFromPasswordToken(String passwordToken)
        {
            if (StringUtils.startsWith(passwordToken, TOKEN_ENCODING_KEY_PREFIX))
            {
                // The rest after the prefix must be in the form UUID.fromString accepts; anything
                // else is logged and gives null.
                return getKeyFromUUIDEncoding(passwordToken.substring(TOKEN_ENCODING_KEY_PREFIX.length()));
            }
            else
            {
                return null;
            }
        }
        
        /**
         * @param uuidEncoding assumed to follow the {@link SecureAuthBypass#TOKEN_ENCODING_KEY_PREFIX}
         * @return the UUID as formatted by {@link UUID#toString()} or null if the UUID is bad.
         */
        private static final UUID getKeyFromUUIDEncoding(String uuidEncoding)
        {
            try
            {
                // Any RuntimeException from parsing counts as a bad key rather than being passed
                // on to the login code.
                return UUID.fromString(uuidEncoding);
            }
            catch (RuntimeException e)
            {
                // Presumably an attempt to use a bad UUID. Debug-log a warning.
                Debug.logWarning(Debug.auth, e, "Invalid secure auth bypass key attempt '" + uuidEncoding + "'");
                
                return null;
            }
        }

        
    } // registry
    
    /** The keyring of all UUID-to-user TOKENs in this server for the current lifetime of the server. */
    private static final Registry registry = new Registry();
    
    /**
     * @param req
     * @return the token provided through the request header, with the user token part replaced by the
     * user's name, or null.
     */
    public static final String getRequestedUserPasswordToken(TsiServletRequest req)
    {
        // The header is read only on the internal WebDAV connection; on any other connection it is
        // ignored and null is returned.
        if (req.isInternalWebdavRequest() == false) 
        {
            return null;
        }
        
        final String token = req.getHeader(HEADER_NAME);
        
        if (token == null)
        {
            return null;
        }
        
        final int colon = token.indexOf(':');
        
        // Rejects a header with no colon and one whose colon is the last character, since there
        // would be no password part.
        if (colon == -1 || colon == token.length() - 1)
        {
            return null;
        }
            
        final User_ user = getUser(token.substring(0, colon));

        // Assumes getUser never returns null; an unknown ID is expected to come back as an invalid
        // user.
        if (user.isValid() == false)
        {
            return null;
        }
        else
        {
            // Keeps the colon and everything after it, so "12:*>>uuid" becomes "name:*>>uuid", a
            // username:password pair for login.
            return user.getName() + token.substring(colon);
        }
    }

    /**
     * @param login
     * @param req
     * @return the result of the {@link Registry#check(Login, TsiServletRequest)}, {@link CheckResult#NOT_PRESENT}
     * if there is no key, or one of the suspicious violation results.
     */
    public static final CheckResult check(Login<?> login, TsiServletRequest req)
    {
        return registry.check(login, req);
    }
    
    /**
     * @param pw
     * @return true if the plain text password could be taken for a password-protocol TOKEN.
     */
    public static final boolean isKey(char[] pw)
    {
        return registry.isKey(pw);
    }
    
    public final static SecureAuthBypass createInstance(Context_ ctx)
    {
        // The new key stays registered until close() is called on the instance, so the instance
        // should be used in try-with-resources.
        return registry.createNew(ctx.user());
    }
    
    private final static SecureAuthBypass createInstance(User_ user, UUID key)
    {
        return new SecureAuthBypass(user.getId(), user.getName(), key, createTokenEncoding(key, user));
    }

    /**
     * @param key
     * @param user
     * @return An encoding that the potential WebDAV request can decode if the user has not changed.
     */
    private static final String createTokenEncoding(UUID key, User_ user)
    {
        // Example: "12:*>>" followed by a 36-character UUID comes to 42 characters, so 50 usually
        // needs no regrowth.
        final StringBuilder sb = new StringBuilder(50);
        
        sb.append(getUserIdForToken(user));
        sb.append(':');
        sb.append(TOKEN_ENCODING_KEY_PREFIX);
        sb.append(key);
        
        return sb.toString();
    }
    
    /**
     * @param userTokenPart either an integer userID or otherwise the letter 'v' for the visitor user
     * token; 'o' for owner, 's' for super.
     */
    final static User_ getUser(String userTokenPart)
    {
        return switch (userTokenPart) {
            case "v": {  
                yield Engine.atoms.getVisitorUser();
            }
            case "o": {
                yield Engine.atoms.getOwnerUser();
            }
            case "s": {
                yield Engine.atoms.getSuperUser();
            }
            default: {
                // A part that is not one of the letters and not an integer turns into
                // Integer.MIN_VALUE, which is then looked up as an ordinary user ID.
                yield Engine.atoms.getUser(NativeTypeConversion.stringToInt(userTokenPart, Integer.MIN_VALUE));
            }
        };
    }
    
    /**
     * @param user
     * @return The user's ID as used within a user token
     */
    final static String getUserIdForToken(User_ user)
    {
        // Must stay the exact inverse of getUser, since both ends of the header decode with the
        // same letters.
        if (user.isVisitor())
        {
            return "v";
        }
        else if (user.isOwner())
        {
            return "o";
        }
        else if (user.isSuper())
        {
            return "s";
        }
        else
        {
            return String.valueOf(user.getId());
        }
    }
    
    /** The user name belonging to the {@link #userId} value */
    private final String userName;
    
    /** User ID the current UUID key maps to in the registry */
    private final int userId;

    /** UUID belonging to this instance. */
    private final UUID key;
 
    /** The user token part and the prefixed key, separated by a colon. */
    private final String tokenEncoding; 
    
    private SecureAuthBypass(int userId, String userName, UUID key, String tokenEncoding)
    {
        this.userId = userId;
        this.userName = userName;
        this.key = key;
        this.tokenEncoding = tokenEncoding;
    }

    /**
     * @param other
     * @return if the object contains the same key and user.
     */
    @Override
    public final boolean equals(Object other)
    {
        if (other instanceof SecureAuthBypass)
        {
            final SecureAuthBypass otherBypass = (SecureAuthBypass) other;
            
            // The user name is left out of equality and hashing, so two instances with the same
            // key and ID are equal even if their names differ.
            if (key.equals(otherBypass.key) && userId == otherBypass.userId)
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * @return a combination of the key and user's ID.
     */
    @Override
    public final int hashCode()
    {
        return Objects.hash(key, userId);
    }

    /**
     * @return Short for-debug string containing the user name, user ID and UUID.
     */
    @Override
    public final String toString()
    {
        return userName + " (" + userId + ") => " + key;
    }

    @Override
    public final void close()
    {
        registry.expire(this);
    }
    
    public final UUID getKey()
    {
        return key;
    }

    /**
     * @return The encoding of the user token part and the key, as sent in the {@link #HEADER_NAME} header.
     */
    public final String getTokenEncoding()
    {
        return tokenEncoding;
    }
}
