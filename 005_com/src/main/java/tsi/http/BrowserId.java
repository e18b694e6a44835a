package tsi.http;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.StringUtil;

import core.traction.sdk.util.SecurityExceptionUtil;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.websocket.server.HandshakeRequest;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

/**
 * A random 64-character lowercase hex value stored in two cookies, one with SameSite=None; Secure,
 * and echoed as the browserid parameter so requests can be checked against the cookie.
 */
public final class BrowserId {
	public static final String COOKIE_NAME = "BrowserID";
	public static final String COOKIE_NAME_SECURE_SAMESITE = "BrowserID_S";
	private static final String PARAMETER_NAME = "browserid";

	/**
	 * This is the length of all valid {@link BrowserId} values.
	 */
	private static final int COOKIE_VALUE_LENGTH = 64;

	/**
	 * The random sequence of the {@link BrowserId} value is chosen from this set.
	 */
	private static final String COOKIE_VALUE_PALETTE = "0123456789" + "abcdef";

	/**
	 * This {@link Pattern} can be matched against any {@link BrowserId} value to verify that it is valid.
	 */
	private static final Pattern COOKIE_VALUE_PATTERN = Pattern.compile("[" + COOKIE_VALUE_PALETTE + "]{"
			+ COOKIE_VALUE_LENGTH + "}");

	public static final Set<String> COOKIE_NAMES = ImmutableSet.of(COOKIE_NAME_SECURE_SAMESITE, COOKIE_NAME);

	//NB: The BrowserId is just the cookie value.
	public static final BrowserId createInstance(TractionRequest req, TractionResponse res) {
		return new BrowserId(getOrSetValueCookieValue(req, res));
	}

	/**
	 * Validates that the Websocket Handshake contains a valid BrowserID cookie
	 * (which itself should have been already created by the servlet code)
	 * matching the [browserid] parameter.
	 *
	 * @param req
	 */
	public static final void checkWebsocketX(HandshakeRequest req) {

		final String cookieValue = getCookieValue(req);
		// A missing or malformed cookie is rejected before the parameter is compared.
		if (!isValidValue(cookieValue)) {
			throw missingOrMismatchedMessageException();
		}

		// Several parameter values are joined with commas, so a repeated parameter never matches a
		// valid value.
		if (!Objects.equals(cookieValue, getParameterValue(req))) {
			throw missingOrMismatchedMessageException();
		}

	}

	/**
	 * Get the BrowserCookieValue from a HandshakeRequest
	 *
	 * @param req
	 */
	private static final String getCookieValue(HandshakeRequest req) {
		// Takes the first cookie with either name, so the unsecured cookie counts if it comes
		// first.
		for (Cookie cookie : CookieUtil.getRequestCookies(req)) {
			if (StringUtils.equalsAny(cookie.getName(), COOKIE_NAME, COOKIE_NAME_SECURE_SAMESITE)) {
				return cookie.getValue();
			}
		}
		return null;
	}

	/**
	 * Look for a [browserid] parameter in the Websocket URL
	 *
	 * @param req
	 */
	private static final String getParameterValue(HandshakeRequest req) {
		final List<String> parameterValues = req.getParameterMap().get(PARAMETER_NAME);
		if (parameterValues == null) {
			return null;
		}
		return StringUtil.join(parameterValues, ',');
	}

	private static final String getOrSetValueCookieValue(TractionRequest req, TractionResponse res) {
		final Cookie idCookieS = req.getCookie(COOKIE_NAME_SECURE_SAMESITE);
		final Cookie idCookie = req.getCookie(COOKIE_NAME);

		String currentValue;

		// The SameSite cookie wins when both are present.
		if (idCookieS == null) {
			if (idCookie == null)
				currentValue = null;
			else
				currentValue = idCookie.getValue();
		} else
			currentValue = idCookieS.getValue();

		final String newValue = getValidatedOrNewValue(currentValue);

		//Just set everything again if any of the "broad boundary" conditions changed
		if (!Objects.equals(currentValue, newValue)) {
			setBothCookies(newValue, res);
		} else {
			if (idCookieS == null) {
				setSamesiteNoneSecureCookie(newValue, res);
			}
			if (idCookie == null) {
				setOriginalCookie(newValue, res);
			}
		}

		return newValue;
	}

	private static final void setBothCookies(String browserIdValue, TractionResponse res) {
		setOriginalCookie(browserIdValue, res);
		setSamesiteNoneSecureCookie(browserIdValue, res);
	}

	private static final void setOriginalCookie(String browserIdValue, TractionResponse res) {
		final Cookie idCookie = new Cookie(COOKIE_NAME, browserIdValue);
		idCookie.setHttpOnly(true);
		// 5 years in seconds: 60*60*24*365*5 = 157680000.
		idCookie.setMaxAge(60 * 60 * 24 * 365 * 5); //5 years; see also Cookie.setMaxAge(int)
		res.addCookie(idCookie);
	}

	private static final void setSamesiteNoneSecureCookie(String browserIdValue, TractionResponse res) {
		//NOTE: Written directly as a header so that the SameSite attribute is included.
		res.addHeader("Set-Cookie", getSamesiteNoneSecureCookieValue(browserIdValue));
	}

	private static final String getSamesiteNoneSecureCookieValue(String browserIdValue) {
		if (ServerAdmin.getServerDataInterpreter().getBase64EncodeCookies()) {
			browserIdValue = CookieUtil.packCookieValue(browserIdValue);
		}
		// Expiry is now plus 5 years; the multiplier 1000L makes the millisecond math long and
		// avoids int overflow.
		return COOKIE_NAME_SECURE_SAMESITE + "=" + browserIdValue
				+ ";Path=/;Expires="
				+ DateFormats.getHttpDateFormat().format(System.currentTimeMillis() + (60 * 60 * 24 * 365 * 5) * 1000L)
				+ ";HttpOnly; SameSite=None; Secure";
	}

	/**
	 * Gets the already-set {@link BrowserId} if it is valid and non-null and otherwise returns a new {@link BrowserId}.
	 */
	private static final String getValidatedOrNewValue(String value) {
		if (isValidValue(value)) {
			return value;
		} else {
			return getNewValue();
		}
	}

	private static final boolean isValidValue(String value) {
		if (value == null) {
			return false;
		}

		// Matches only the full string, so exactly 64 characters of 0-9a-f are valid; uppercase
		// fails.
		if (COOKIE_VALUE_PATTERN.matcher(value).matches()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Creates a new {@link BrowserId} value.
	 */
	private static final String getNewValue() {
		return StringUtil.getRandomSequence(COOKIE_VALUE_LENGTH, COOKIE_VALUE_PALETTE);
	}

	private final String value;

	private BrowserId(String value) {
		this.value = value;
	}

	public final String getValue() {
		return value;
	}

	/**
	 * Returns whether the given URL or form data contains the same {@link BrowserId} value as this one.
	 */
	public final boolean checkQ(GetProperty urlOrFormData) {
		final String fromFormData = urlOrFormData.getProperty(PARAMETER_NAME);
		// The stored value is always valid, so a null or missing parameter gives false.
		if (value.equals(fromFormData)) {
			return true;
		}

		return false;
	}

	/**
	 * Throws a {@link MessageException} if {@link #checkQ(GetProperty)} returns false.
	 */
	public final void checkX(GetProperty urlOrFormData) throws MessageException {
		if (!checkQ(urlOrFormData)) {
			throw missingOrMismatchedMessageException();
		}
	}

	public final void apply(PutProperty urlOrFormData) {
		urlOrFormData.putProperty(PARAMETER_NAME, value);
	}

	private static final MessageException missingOrMismatchedMessageException() {
		return missingOrMismatchedMessageException(null);
	}

	private static final MessageException missingOrMismatchedMessageException(String logMessage) {
		// This throws instead of returning, so callers' throw statements are never reached;
		// logMessage is unused.
		throw SecurityExceptionUtil.customInvalidConditionFriendlyException(i18n.core("TSM_browserid_verification_failure"));
	}

}
