package com.bralatix.admin;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AbstractLoginManager;
import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.admin.DistinguishedName;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.SimpleLogin;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.util.StringUtil;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of a x509 Login Manager.  This class does not
 * implement an {@link AuthenticationMethod#isImplicitLogin()}
 * and thus needs to be paired with a auth-method that does an
 * implicit login.
 * 
 */
public class x509LoginManager extends AbstractLoginManager {

    /**
     * Pattern applied to the certificate subject DN to build the login username; written in init
     * and read on each request, so it is volatile.
     */
    private volatile String x509_to_username = null;

    @Override
    public void init(UserDirectory dir, GetProperty config) {
        super.init(dir, config);
        // The pattern is read from the directory configuration rather than the config argument;
        // when unset it is "{CN}", so the username is the certificate common name.
        this.x509_to_username = SimpleProperties.loadString(dir.getConfiguration(), "x509_to_username", "{CN}");
    }

    /**
     * Create a SimpleLogin, since the username/password have
     * not been set at this point. There is an incongruity here
     * between the {@link AuthenticationMethod#createLogin}
     * and this method in that username/password are required.
     */
    @Override
    public Login<?> createLogin(TractionRequest req, String username, char pw[], ClientCertificate cert) {
        return new SimpleLogin(username, pw, cert);
    }

    // For x509 we never need to keep the login around.
    @Override
    public boolean keepLogin(TractionRequest req, TractionResponse resp, User user) {
        // Always false: each request carries its own client certificate, so no login state is kept
        // between requests.
        return false;
    }

    @Override
    public Login<?> getLogin(TractionRequest req, TractionResponse resp) throws UserDirectoryException, MessageException {
        // Create a login if we have a user cert
        ClientCertificate cert = req.getClientCertificate();

        // Allow a configurable pattern to be used
        // to look up the subject's username -- the original
        // implementation just used the CN
        String str = null;
        // With no client certificate the username stays null, and the login holds a null username
        // and null certificate.
        if (cert != null) {
            DistinguishedName dn = cert.getSubjectDN();
            str = convertTokens(x509_to_username, dn);
        }
        // No password is supplied; the certificate in the login stands in for it.
        return createLogin(req, str, null, cert);
    }

    /**
     * The prompt for a login is placed into an exception which will
     * be handled by the WebAppWrapper.
     */
    @Override
    public void promptLogin(TractionRequest req, TractionResponse resp, Login<?> login, FormattedMessage msg, String returnURL) throws UserDirectoryException, IOException {
        // Both branches throw, so the caller never gets a normal return; a missing certificate
        // reports the certificate-required violation instead of the caller's message.
        if (req.getClientCertificate() == null)
            throw new UserDirectoryException(null, this, SecurityViolationType.X509CertificateRequired.getMessage());
        else {
            throw new UserDirectoryException(null, this, msg);
        }
    }

    @Override
    public void setLogin(TractionRequest req, TractionResponse resp, Login<?> login, long now) throws UserDirectoryException, IOException {
        // This manager cannot store a login itself, so any attempt to persist one fails as a
        // configuration error.
        throw new UnsupportedOperationException("Configuration error: x509LoginManager requires SessionLoginManager.");
    }

    @Override
    public void removeLogin(TractionRequest req, TractionResponse resp) throws UserDirectoryException, IOException {

        // Only in the old redirect-on-logout mode is the logout confirmation raised as an
        // exception; otherwise logout does nothing because no login is stored.
        if (useOldRedirectToLoginFormOnLogout()) {
            throw new UserDirectoryException(null, this, SecurityViolationType.SecureLogoutConfirmationAndWarning.getMessage());
        }

        // Nothing to do in here
    }

    public static final Pattern TOKEN_CN = Pattern.compile("\\{CN\\}", Pattern.CASE_INSENSITIVE);
    public static final Pattern TOKEN_E = Pattern.compile("\\{E\\}", Pattern.CASE_INSENSITIVE);
    public static final Pattern TOKEN_OU = Pattern.compile("\\{OU\\}", Pattern.CASE_INSENSITIVE);
    public static final Pattern TOKEN_O = Pattern.compile("\\{O\\}", Pattern.CASE_INSENSITIVE);
    public static final Pattern TOKEN_L = Pattern.compile("\\{L\\}", Pattern.CASE_INSENSITIVE);
    public static final Pattern TOKEN_ST = Pattern.compile("\\{ST\\}", Pattern.CASE_INSENSITIVE);
    public static final Pattern TOKEN_C = Pattern.compile("\\{C\\}", Pattern.CASE_INSENSITIVE);
    public static final Pattern TOKEN_STREET = Pattern.compile("\\{STREET\\}", Pattern.CASE_INSENSITIVE);
    public static final Pattern TOKEN_DC = Pattern.compile("\\{DC\\}", Pattern.CASE_INSENSITIVE);
    public static final Pattern TOKEN_UID = Pattern.compile("\\{UID\\}", Pattern.CASE_INSENSITIVE);
    public static final Pattern TOKEN_DN = Pattern.compile("\\{DN\\}", Pattern.CASE_INSENSITIVE);

    /**
     * Alternation order matters: "STREET" follows "ST", but the closing brace or slash in the
     * surrounding pattern forces backtracking to the full name.
     */
    public static final String TOKENS = "(CN|E|OU|O|L|ST|C|STREET|DC|UID|DN)";
    public static final Pattern TOKEN_PLAIN = Pattern.compile("\\{" + TOKENS + "\\}", Pattern.CASE_INSENSITIVE);
    public static final Pattern TOKEN_REGEX = Pattern.compile("\\{" + TOKENS + "/(.+)/([^/]+)\\}", Pattern.CASE_INSENSITIVE);

    /**
     * A weird little syntax for substituting properties.  For example, this will
     * replace a token with a properly in the URL.  For example, I could get a certificate
     * with an email value of user@example.com:
     * 
     * <pre>
     *    http://www.google.com?q={E}
     * </pre>
     * 
     * and this would be replaced with:
     * 
     * <pre>
     *    http://www.google.com?q=user@example.com
     * </pre>  
     * 
     * If there is no property to replace with, nothing is substituted.
     * 
     * @param str the string to replace
     */
    public static final String substitutePropertiesPlain(String str, GetProperty config) {
        // StringBuffer is needed because Matcher.appendReplacement takes that type here.
        StringBuffer ret = new StringBuffer();

        Matcher m = TOKEN_PLAIN.matcher(str);
        while (m.find()) {
            // The key is upper-cased, e.g. "CN" for "{cn}", since DNProperties only
            // matches upper-case names.
            String key = m.group(1).toUpperCase(Locale.ROOT);
            String value = config.getProperty(key);
            // The value is quoted so that "$" or "\" in a certificate field is copied literally
            // and not read as a group reference.
            m.appendReplacement(ret, (value != null) ? Matcher.quoteReplacement(value) : "");
        }
        m.appendTail(ret);
        return ret.toString();
    }

    /**
     * A weird little syntax for substituting properties through a regex filter.  For example, this
     * will allow a token to be matched with a regex and substituted with another value.  They syntax
     * is this:
     * 
     * <pre>
     *    http://www.google.com?q={E/@.*$/_at_example.com}
     * </pre>
     * 
     * and this would be replaced with:
     * 
     * <pre>
     *    http://www.google.com?q=user_at_example.com
     * </pre>  
     * 
     * If there is no property to replace with, nothing is substituted.
     * 
     * @param str the string to replace
     */
    public static final String substitutePropertiesRegex(String str, GetProperty config) {
        StringBuffer ret = new StringBuffer();

        Matcher m = TOKEN_REGEX.matcher(str);
        while (m.find()) {
            String key = m.group(1).toUpperCase(Locale.ROOT);
            String regex = m.group(2);
            String replace = m.group(3);

            String value = config.getProperty(key);
            if (value == null) {
                // A missing field drops the whole token, with no regex applied.
                m.appendReplacement(ret, "");
            } else {
                // The regex comes from configuration and is compiled on every match, so an invalid
                // pattern throws PatternSyntaxException at login time.
                Pattern p = Pattern.compile(regex);
                Matcher m2 = p.matcher(value);
                // The replacement is not quoted, so "$1" in it refers to groups of the inner
                // regex.
                String str2 = m2.replaceAll(replace);
                // Quoted so the rewritten value is inserted literally into the outer result.
                m.appendReplacement(ret, Matcher.quoteReplacement(str2));
            }
        }
        m.appendTail(ret);
        return ret.toString();
    }

    /**
     * A DNProperties will translate generic fields to those of a 
     * {@link DistinguishedName}.
     */
    public static final class DNProperties implements GetProperty {

        private DistinguishedName dn;

        public DNProperties(DistinguishedName dn) {
            this.dn = dn;
        }

        @Override
        public final String getProperty(String key) {
            // A null key maps to "" and then to the default case, giving null instead of throwing
            // from the switch.
            switch (StringUtils.defaultString(key)) {
            case "CN":
                return dn.getCommonName();
            case "E":
                return dn.getEmailAddress();
            case "OU":
                return dn.getOrganizationalUnit();
            case "O":
                return dn.getOrganization();
            case "L":
                return dn.getLocality();
            case "ST":
                return dn.getState();
            case "C":
                return dn.getCountry();
            case "STREET":
                return dn.getStreet();
            case "DC":
                return dn.getDomainComponent();
            case "UID":
                return dn.getUserid();
            case "DN":
                // Returns the whole distinguished name as DistinguishedName formats it.
                return dn.toString();
            default:
                return null;
            }
        }

        @Override
        public final String[] getPropertyNames() {
            // Must list the same keys as the switch in getProperty.
            return new String[] {
                "CN", "E", "OU", "O",
                "L", "ST", "C", "STREET",
                "DC", "UID", "DN" };
        }
    }

    /**
     * Replace an string like the following:
     *
     * <pre>
     *     "aaa {E/@.*$/_at_google.com} ddd"
     * </pre>
     * 
     * into tokens using the DN element.  If this DN has an E field
     * with a value like "user@google.com", this will be replaced
     * into the following:
     * 
     * <pre>
     *     "aaa user_at_google.com ddd"
     * </pre>
     * 
     * If a token does not have a value, it will be replaced with an empty
     * string.
     * 
     * @param str the input String
     * @param dn the distinguished name to use for substitutions
     * @return the new string with the tokens replaced
     */
    public static final String convertTokens(String str, DistinguishedName dn) {
        // A null dn is not checked here; the first token lookup would throw NullPointerException.
        DNProperties config = new DNProperties(dn);

        // Ok, look for tokens
        str = substitutePropertiesPlain(str, config);
        // Plain tokens go first; a regex token never matches TOKEN_PLAIN because of the slash, so
        // it survives to this step. A substituted value that itself looks like a regex token would
        // also be expanded here.
        str = substitutePropertiesRegex(str, config);

        // This is bad, but we will still support escaping the syntax
        // for the plain tokens (not the substitution expressions.
        str = StringUtil.findReplace(str, "\\{", "{");
        // Unescaping comes last so that "\{CN\}" is not seen as a token by the earlier passes.
        // Example: "\{CN\}" becomes "{CN}".
        str = StringUtil.findReplace(str, "\\}", "}");

        return str;
    }

    @Override
    public final boolean getSupportsManualSignInAndOut() {
        // Sign-in and sign-out come only from the certificate, so no manual form is offered.
        return false;
    }
}
