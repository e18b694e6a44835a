/*
 * Reads a login from the request's TractionID64 cookie and can clear that cookie, but cannot write
 * it, because setLogin always throws. A cookie value may start with a parenthesized version number
 * such as "(4)", which decode strips before choosing one of the nested CookieFormat decoders.
 * Without a prefix, version 1 is assumed, and unlisted numbers fall to version 3. The formats
 * build on each other: V3 strips a leading duration field and hands the rest to V2's decryption
 * and date:username:password parsing. V4 first strips and checks a hash of the client's remote IP
 * address, then does the same as V3.
 */
package com.bralatix.admin;

import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AbstractLoginManager;
import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginManager;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.SimpleLogin;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryComponent;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.util.Date;

import javax.servlet.http.Cookie;

import org.apache.commons.lang3.StringUtils;

import tsi.util.Crypt;

public class CookieLoginManager extends AbstractLoginManager implements LoginManager {
    
    /**
     * Request attribute marking that removeLogin already added the clearing cookie during this
     * request.
     */
    private static final String REQUEST_ATTRIBUTE_LOGIN_COOKIE_CLEARED = "login_cookie_cleared";
    private static final String LOGIN_COOKIE_NAME = "TractionID64";

    public static final int MAX_COOKIE_EXPIRATION = 157680000; // 5 years in seconds
    
    public static final char FIELD_SEPARATOR_CHAR = ':';

    public static final int DEFAULT_VERSION = 3;

    public static final int DEFAULT_IP_BASED_VERSION = 4;

    /**
     * Parses only the version prefix, the same way decode does: a missing or unclosed prefix means
     * version 1, and a non-numeric one gives false. For example "(4)abc" is true, while "(3)abc"
     * and "4abc" are false.
     */
    public static final boolean isIpBasedLogin(TractionRequest req) {
        Cookie loginCookie = req.getCookie(LOGIN_COOKIE_NAME);
        if (loginCookie == null) {
            return false;
        }
        String tractionid = loginCookie.getValue();
        if (StringUtils.isEmpty(tractionid)) {
            return false;
        }
        int version = 1;
        if (tractionid.charAt(0) == '(') {
            int rest = tractionid.indexOf(')', 1);
            if (rest != -1) {
                try {
                    version = Integer.parseInt(tractionid.substring(1, rest));
                } catch (NumberFormatException nfe) {
                    return false;
                }
            }
        }
        return version == 4;
    }
    
    public static final Login<?> decode(String value, TractionRequest req, UserDirectoryComponent component) throws UserDirectoryException {
        if(StringUtils.isBlank(value)) {
            return null;
        }
        
        // Example: "(3)120:xyz" gives version 3 and value "120:xyz", and "(x)abc" returns null.
        // "(3abc" has no closing parenthesis, so it stays version 1 and is decoded whole.
        int version = 1;
        if (value.charAt(0) == '(') {
            int rest = value.indexOf(')', 1);
            if (rest != -1) {
                try {
                    version = Integer.parseInt(value.substring(1, rest));
                } catch (NumberFormatException nfe) {
                    return null;
                }
                value = value.substring(rest + 1);
            }
        }
        return createCookieFormat(component, version).decode(value, req, component);
    }
    
    /**
     * Versions 1, 2 and 4 get their own decoder; 3 and every other number, including 0 or
     * negatives, get CookieFormatV3. A new decoder object is built on each call.
     */
    private final static CookieFormat createCookieFormat(UserDirectoryComponent component, int version) {
        Debug.auth.println(component.getClass().getSimpleName(), ": using cookie V", version);
        CookieFormat cookieFormat;
        switch (version) {
            case 1 :
                cookieFormat = new CookieFormatV1();
                break;
            case 2 :
                cookieFormat = new CookieFormatV2();
                break;
            case 4:
                cookieFormat = new CookieFormatV4();
                break;
            default :
                cookieFormat = new CookieFormatV3();
                break;
        }
        return cookieFormat;
    }
    
    public static abstract class CookieFormat {
        public abstract Login<?> decode(String value, TractionRequest req, UserDirectoryComponent component) throws UserDirectoryException;
    }
    
    public static class CookieFormatV1 extends CookieFormat {
        @Override
        public Login<?> decode(String tractionid, TractionRequest req, UserDirectoryComponent component) throws UserDirectoryException {
            // Any exception while splitting yields null instead of failing the request. For
            // example, a value made of a single quote character makes the unquoting substring
            // throw.
            try {
                String username = null;
                char[] password = null;
                if (StringUtils.isNotEmpty(tractionid)) {
                    if (tractionid.charAt(0) == '"' && tractionid.charAt(tractionid.length() - 1) == '"') {
                        tractionid = tractionid.substring(1, tractionid.length() - 1);
                    }
                    // Only the first colon splits, so the username cannot contain one but the
                    // password can. With no colon, the whole value is the username and the
                    // password stays null.
                    int split = tractionid.indexOf(FIELD_SEPARATOR_CHAR);
                    if (split != -1) {
                        username = tractionid.substring(0, split);
                        password = tractionid.substring(split + 1).toCharArray();
                    } else {
                        username = tractionid;
                    }
                }
                // The password is never written to the debug log, only the placeholder.
                Debug.auth.println("CookieLoginManager.getLogin: returning ", 
                            username, 
                            FIELD_SEPARATOR_CHAR, 
                            "[suppressed]");
                // With an empty value both username and password are null.
                return new SimpleLogin(username, password, req != null ? req.getClientCertificate() : null);
            } catch (Exception e) {
                return null;
            }
        }
    }
    
    public static class CookieFormatV2 extends CookieFormat {
        
        @Override
        public Login<?> decode(String value, TractionRequest req, UserDirectoryComponent component) throws UserDirectoryException {
            
            // -- by default, dropping support for old cookie formats
            // -- if you want to turn on V2 support, replace this method with the "decode_" method below
            return null;
            
        }
        
        /**
         * Decrypts the value with the server's journal crypt utility and expects
         * "date:username:password", with the date in epoch milliseconds. An empty date leaves the
         * last-authenticated time unset, and a non-numeric one is only logged, so the login is
         * still returned. Fewer than two colons gives null.
         */
        public Login<?> decode_(String value, TractionRequest req, UserDirectoryComponent component) throws UserDirectoryException {
            Login<?> ret = null;
            value = ServerConfiguration.getInstance().getServer().getCryptUtil().journalDecrypt(value);
            int dsep = value.indexOf(':');
            // Splitting on the first two colons leaves any further colons inside the password.
            int psep = value.indexOf(':', dsep + 1);
            if (dsep != -1 && psep != -1) {
                String date = value.substring(0, dsep);
                String username = value.substring(dsep + 1, psep);
                String password = value.substring(psep + 1);
                ret = new SimpleLogin(username, password.toCharArray(), req != null ? req.getClientCertificate() : null);
                try {
                    if (!date.isEmpty()) {
                        ret.setLastAuthenticated(new Date(Long.parseLong(date)));
                    }
                } catch (NumberFormatException nfe) {
                    Debug.logWarning(Debug.auth, nfe, "Bad v2 cookie date format?");
                }
            }
            return ret;
        }
    }
    
    public static class CookieFormatV3 extends CookieFormatV2 {

        @Override
        public Login<?> decode(String value, TractionRequest req, UserDirectoryComponent component) throws UserDirectoryException {
            // V3 routes decode to decode_, so this decoder is active even though V2's decode
            // returns null.
            return decode_(value, req, component);
        }
        
        /**
         * Strips a leading "duration:" field, then decodes the rest as V2; for example "3600:"
         * followed by ciphertext sets duration 3600. A non-numeric duration is logged and the
         * field is still removed, while with no colon nothing is removed; in both cases the
         * duration stays -99.
         */
        @Override
        public Login<?> decode_(String value, TractionRequest req, UserDirectoryComponent component) throws UserDirectoryException {
            long duration = -99L;
            int primarysep = value.indexOf(FIELD_SEPARATOR_CHAR);
            if (primarysep != -1) {
                try {
                    duration = Long.parseLong(value.substring(0, primarysep));
                } catch (NumberFormatException nfe) {
                    Debug.logWarning(Debug.auth, nfe, "Bad v2 cookie duration format?");
                }
                value = value.substring(primarysep + 1);
            }
            // Calls V2's decode_, not this override, so the duration field is stripped only once.
            Login<?> login = super.decode_(value, req, component);
            if (login != null) {
                login.setDuration(duration);
            }
            return login;
        }
    }
    
    public static class CookieFormatV4 extends CookieFormatV3 {
        
        /**
         * The remote IP address is the value whose hash the cookie must carry; without a request
         * an empty string is hashed instead.
         */
        private final String data(TractionRequest req) {
            if (req == null) {
                return "";
            }
            return req.getRemoteIpAddress();
        }
        
        /**
         * Returns the text before the first colon, which is the hash field, or null when there is
         * no colon.
         */
        private final String getHashFromValue(String value) {
            int primarysep = value.indexOf(FIELD_SEPARATOR_CHAR);
            if (primarysep == -1) {
                Debug.auth.println("Malformed encoded value '", value, "' (no colon)");
                return null;
            }
            return value.substring(0, primarysep);
        }

        @Override
        public Login<?> decode(String value, TractionRequest req, UserDirectoryComponent component) throws UserDirectoryException {
            String incomingHash = getHashFromValue(value);
            if (incomingHash == null) {
                return null;
            }
            // Decoding happens before the hash check so the username can be logged and the login
            // attached to the exception. decode_ resolves to V3's override, so the remaining text
            // must be "duration:" followed by V2 ciphertext.
            Login<?> login = decode_(value.substring(incomingHash.length() + 1), req, component);
            String hashArg = data(req);
            String computedHash = Crypt.getHashedLoginToken(hashArg);
            // When the carried hash differs from the hash of the current remote address, an
            // exception is thrown instead of returning the login. A V4 cookie is therefore
            // accepted only from the address whose hash it carries.
            if (!incomingHash.equals(computedHash)) {
                String loginUserName;
                if (login == null) {
                    loginUserName = "[no login]";
                } else {
                    loginUserName = login.getUsername();
                }
                Debug.logImportantInfo("Possible replay attack detected. Cookie origin hashes do not match! Failed hash match for "+loginUserName+" using "+hashArg+".");
                throw new UserDirectoryException(login, component, SecurityViolationType.SessionCookieRemoteIPAddressMismatch.getMessage());
            }
            return login;
        }
    }
    
    
    
    public CookieLoginManager(UserDirectory directory, String namespace) {
        super(directory, namespace);
    }
    
    @Override
    public Login<?> createLogin(TractionRequest req, String user, char[] password, ClientCertificate clientCertificate) {
        return new SimpleLogin(user, password, clientCertificate);
    }
    
    @Override
    public boolean keepLogin(TractionRequest req, TractionResponse res, User possibleUser) {
        return false;
    }

    @Override
    public Login<?> findLogin(TractionRequest req, TractionResponse res) throws UserDirectoryException {
        // A V4 hash mismatch surfaces here as a UserDirectoryException rather than as null.
        Login<?> retval = getLoginFromCookie(req, res);
        if(retval == null) {
            Debug.auth.println(this.getClass().getSimpleName(), ".getLogin: no cookie, or invalid value");
        } else {
            Debug.auth.println(this.getClass().getSimpleName(), ".getLogin: found cookie, returning ", retval);
        }
        return retval;
    }

    @Override
    public void promptLogin(TractionRequest req, TractionResponse res, Login<?> failure, FormattedMessage loginMessage, String afterLoginURL)
            throws UserDirectoryException, IOException {
        Debug.auth.println(this.getClass().getSimpleName(), ".promptLogin: redirecting");
        // The failed login's username, if any, is handed to the login URL generator along with the
        // message and the return URL.
        res.sendRedirect(req.getUrlGenerator().login(afterLoginURL, loginMessage, (failure != null ? failure.getUsername() : null)));
    }

    @Override
    public void setLogin(TractionRequest req, TractionResponse res, Login<?> possibleLogin, long durationSeconds)
            throws UserDirectoryException, IOException {
        throw new UnsupportedOperationException("Configuration error: CookieLoginManager requires SessionLoginManager.");
    }
    
    @Override
    public void removeLogin(TractionRequest req, TractionResponse res) throws UserDirectoryException, IOException {
    	// Stops the clearing cookie from being added twice when removal runs more than once in one
    	// request.
    	Boolean cleared = req.getAttribute(REQUEST_ATTRIBUTE_LOGIN_COOKIE_CLEARED, Boolean.class);
    	if(cleared != null && cleared) {
    		return;
    	}
    	// Clearing sends a cookie with the same name, a bare separator as its value and max age 0,
    	// which tells the browser to delete the stored one.
    	Cookie tractionid = new Cookie(LOGIN_COOKIE_NAME, FIELD_SEPARATOR_CHAR + "");
    	tractionid.setMaxAge(0);
		tractionid.setHttpOnly(true);
		res.addCookie(tractionid);
		req.setAttribute(REQUEST_ATTRIBUTE_LOGIN_COOKIE_CLEARED, Boolean.TRUE);
    	Debug.auth.println("CookieLoginManager.removeLogin");
    }
    
    private final Login<?> getLoginFromCookie(TractionRequest req, TractionResponse res) throws UserDirectoryException {
        Cookie loginCookie = req.getCookie(LOGIN_COOKIE_NAME);
        if (loginCookie == null) {
            return null;
        }
        // This manager is passed as the component, so decode's debug output and any V4 exception
        // name it.
        return decode(loginCookie.getValue(), req, this);
    }
}
