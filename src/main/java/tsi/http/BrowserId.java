/*
 * Creates and checks the browser id of the double submit check. createInstance reads the secure
 * cookie first, then the plain one. It keeps the value if it is 64 lowercase hex characters,
 * otherwise makes a new one, and writes back whichever cookies are missing or changed. The
 * resulting instance compares the "browserid" form or URL parameter with its value: checkQ answers
 * true or false, and checkX throws. apply writes the value into outgoing parameters. Websocket
 * handshakes are checked statically by checkWebsocketX, which compares the handshake cookie with
 * the joined parameter values.
 */
package tsi.http;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.util.SecurityExceptionUtil;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.websocket.server.HandshakeRequest;

import org.apache.commons.lang3.Strings;

import tsi.admin.ServerAdmin;

/**
 * Double submit cookie check: a random value is kept in a browser cookie and must be
 * submitted back as a parameter with form submissions and the websocket handshake.
 *
 * <p>A missing or mismatched value raises an invalid condition exception.
 */
public final class BrowserId {

    /**
     * The secure SameSite variant is this name plus "_S".
     */
    public static final String COOKIE_NAME = "BrowserID";

    /**
     * This is preferred over {@link #COOKIE_NAME}.
     * It is set with <code>SameSite=None; Secure</code>.
     */
    public static final String COOKIE_NAME_SECURE_SAMESITE = COOKIE_NAME + "_S";

    private static final String PARAMETER_NAME = "browserid";

    /**
     * With the 16-character palette this gives 64 hex digits, that is 256 bits of randomness.
     */
    private static final int COOKIE_VALUE_LENGTH = 64;

    private static final String COOKIE_VALUE_PALETTE = "0123456789abcdef";

    /**
     * Exactly 64 characters from lowercase 0-9a-f; an uppercase hex value fails and is replaced
     * with a new value.
     */
    private static final Pattern COOKIE_VALUE_PATTERN = Pattern.compile("[" + COOKIE_VALUE_PALETTE + "]{" + COOKIE_VALUE_LENGTH + "}");

    /**
     * ImmutableSet keeps insertion order, so iteration yields the secure name first.
     */
    public static final Set<String> COOKIE_NAMES = ImmutableSet.of(COOKIE_NAME_SECURE_SAMESITE, COOKIE_NAME);

    public static final BrowserId createInstance(TractionRequest req, TractionResponse res) {
        return new BrowserId(getOrSetValueCookieValue(req, res));
    }

    public static final void checkWebsocketX(HandshakeRequest req) {
        String cookieValue = getCookieValue(req);
        // The cookie must also be well formed: if both cookie and parameter are absent, null
        // equals null, but isValidValue(null) is false, so this still throws.
        if (!isValidValue(cookieValue) || !Objects.equals(cookieValue, getParameterValue(req))) {
            throw missingOrMismatchedMessageException();
        }
    }

    private static final String getCookieValue(HandshakeRequest req) {
        // Returns the first cookie matching either name in request order; unlike the HTTP path, it
        // does not prefer the secure name.
        for (Cookie cookie : CookieUtil.getRequestCookies(req)) {
            if (Strings.CS.equalsAny(cookie.getName(), COOKIE_NAME, COOKIE_NAME_SECURE_SAMESITE)) {
                return cookie.getValue();
            }
        }
        return null;
    }

    private static final String getParameterValue(HandshakeRequest req) {
        List<String> parameterValues = req.getParameterMap().get(PARAMETER_NAME);
        if (parameterValues == null) {
            return null;
        }
        // Repeated parameters are joined with commas, so ["a","a"] becomes "a,a", which contains a
        // comma and can never equal a valid cookie value.
        return StringUtil.join(parameterValues, ',');
    }

    /** Returns the current value if it is valid, otherwise a new one, and sets whichever cookies are missing or outdated. */
    private static final String getOrSetValueCookieValue(TractionRequest req, TractionResponse res) {
        Cookie idCookieS = req.getCookie(COOKIE_NAME_SECURE_SAMESITE);
        Cookie idCookie = req.getCookie(COOKIE_NAME);
        String currentValue = idCookieS == null ? (idCookie == null ? null : idCookie.getValue()) : idCookieS.getValue();
        String newValue = getValidatedOrNewValue(currentValue);
        // A changed value (absent or malformed before) rewrites both cookies so they stay equal.
        if (!Objects.equals(currentValue, newValue))
            setBothCookies(newValue, res);
        else {
        	// The value is kept; only set the cookie that is missing.
            if (idCookieS == null)
                setSamesiteNoneSecureCookie(newValue, res);
            if (idCookie == null)
                setOriginalCookie(newValue, res);
        }
        return newValue;
    }

    private static final void setBothCookies(String browserIdValue, TractionResponse res) {
        setOriginalCookie(browserIdValue, res);
        setSamesiteNoneSecureCookie(browserIdValue, res);
    }

    private static final void setOriginalCookie(String browserIdValue, TractionResponse res) {
        Cookie idCookie = new Cookie(COOKIE_NAME, browserIdValue);
        idCookie.setHttpOnly(true);
        // Five years in seconds: 157,680,000.
        idCookie.setMaxAge(5 * 365 * 24 * 60 * 60);
        res.addCookie(idCookie);
    }

    private static final void setSamesiteNoneSecureCookie(String browserIdValue, TractionResponse res) {
        // The servlet Cookie class has no SameSite attribute, so this cookie is written as a raw
        // Set-Cookie header.
        res.addHeader("Set-Cookie", getSamesiteNoneSecureCookieValue(browserIdValue));
    }

    /** Builds the Set-Cookie header value, packing the value first if cookies are configured to be base64 encoded. */
    private static final String getSamesiteNoneSecureCookieValue(String browserIdValue) {
        if (ServerAdmin.getServerDataInterpreter().getBase64EncodeCookies()) {
            browserIdValue = CookieUtil.packCookieValue(browserIdValue);
        }
        // 5*365*24*60*60 is 157,680,000, which fits in an int; multiplying by 1000L switches to
        // long arithmetic, giving 157,680,000,000 ms added to now.
        return COOKIE_NAME_SECURE_SAMESITE + "=" + browserIdValue
                + ";Path=/;Expires=" + DateFormats.getHttpDateFormat().format(System.currentTimeMillis() + 5 * 365 * 24 * 60 * 60 * 1000L)
                + ";HttpOnly; SameSite=None; Secure";
    }

    private static final String getValidatedOrNewValue(String value) {
        return isValidValue(value) ? value : getNewValue();
    }

    private static final boolean isValidValue(String value) {
        return value != null && COOKIE_VALUE_PATTERN.matcher(value).matches();
    }

    private static final String getNewValue() {
        // Draws only from the palette at the pattern's length, so a generated value always passes
        // isValidValue.
        return StringUtil.getRandomSequence(COOKIE_VALUE_LENGTH, COOKIE_VALUE_PALETTE).toString();
    }

    //// Instance

    private final String value;

    private BrowserId(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }

    /**
     * value comes from getOrSetValueCookieValue and so is non-null; an absent parameter yields
     * null and false.
     */
    public final boolean checkQ(GetProperty urlOrFormData) {
        String fromFormData = urlOrFormData.getProperty(PARAMETER_NAME);
        if (this.value.equals(fromFormData))
            return true;
        return false;
    }

    public final void checkX(GetProperty urlOrFormData) throws MessageException {
        if (!this.checkQ(urlOrFormData)) {
            // Read again only to describe the submitted value in the log line.
            String fromFormData = urlOrFormData.getProperty(PARAMETER_NAME);
            throw missingOrMismatchedMessageException("BrowserId mismatch: cookie/session value " + describeValueForLog(this.value)
                    + ", submitted parameter " + describeValueForLog(fromFormData));
        }
    }

    private static final String describeValueForLog(String value) {
        if (value == null) {
            return "(absent)";
        } else if (!isValidValue(value)) {
            return "(invalid format, length " + value.length() + ")";
        } else {
            // Only the first characters of a valid value are logged.
            return value.substring(0, 8) + "... (valid format)";
        }
    }

    public final void apply(PutProperty urlOrFormData) {
        urlOrFormData.putProperty(PARAMETER_NAME, this.value);
    }

    //// Internal

    private static final MessageException missingOrMismatchedMessageException() {
        return missingOrMismatchedMessageException(null);
    }

    /**
     * Logs the optional detail, then always ends by throwing the friendly invalid-condition
     * exception itself, so the declared return value is never produced.
     */
    private static final MessageException missingOrMismatchedMessageException(String logMessage) {
        if (logMessage != null) {
            Debug.log.println(logMessage);
        }
        throw SecurityExceptionUtil.customInvalidConditionFriendlyException(i18n.core("TSM_browserid_verification_failure"));
    }

}
