/*
 * Keeps name/value preferences in browser cookies. createInstance joins the values of the numbered
 * cookies prefix0, prefix1, … from the request, deserializes them into a map and wraps that map in
 * a change tracker. Reads and puts go through the tracker, and nothing reaches the response until
 * commitChanges. That call serializes every property, splits the text into chunks of at most
 * MAX_COOKIE_SIZE characters written as prefix0, prefix1, …, and expires older numbered cookies
 * beyond the new count. The instance holds the response it was created with, so commitChanges must
 * run while that response can still take cookies.
 */
package com.bralatix.sdk.props;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.admin.AdminRecord;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class CookiePropStore implements PropStore {
    /**
     * Five 365-day years in seconds, 157,680,000, which fits in an int; every chunk written gets
     * this Max-Age.
     */
    public static final int PERMANENT_COOKIE_MAXAGE_SECONDS = 5*365*24*60*60;
    private static final String BROWSER_PREFERENCES_COOKIE_NAME_PREFIX = "BrowserPrefs";
    private static final char DELIM = '.';
    /**
     * Maximum number of characters of the serialized map placed in one cookie value.
     */
    private static final int MAX_COOKIE_SIZE = 4000;
    
    
    public static final CookiePropStore createInstanceForBrowserPreferences(HttpServletRequest req, HttpServletResponse res) {
        return createInstance(req, res, BROWSER_PREFERENCES_COOKIE_NAME_PREFIX);
    }
    
    /**
     * All chunks are read and parsed here, up front; the response is only kept for writes made
     * later by commitChanges.
     */
    public static final CookiePropStore createInstance(HttpServletRequest req, HttpServletResponse res, String prefix) {
        Objects.requireNonNull(req, "Request");
        Objects.requireNonNull(res, "Response");
        
        StringBuilder sb = new StringBuilder();
        // The chunk count is remembered so that a later commit can expire chunks it no longer
        // needs.
        final int numberOfCookies = collateCookies(prefix, req, sb);
        
        final Map<String, String> cookieProps = new HashMap<>();
        deserializeCookieMap(sb.toString(), cookieProps);
        return new CookiePropStore(SimpleProperties.asGetProperty(cookieProps), numberOfCookies, prefix, res);
    }
    
    
    
    /** Takes the adjacently numbered cookies prefix+i, starting with zero, and
     *  concatenates their values into a StringBuilder.
     * @return the number of cookies found
     */
    @VisibleForTesting
    protected static final int collateCookies(String prefix, HttpServletRequest req, StringBuilder sb) {
        int nextCookieIndex = 0;
        final Cookie[] cookies = req.getCookies();
        String cookieValue = getCookieValue(cookies, prefix+nextCookieIndex);
        // Collation stops at the first missing index, so with BrowserPrefs0, BrowserPrefs1 and
        // BrowserPrefs3 present it joins only the first two and returns 2.
        while (cookieValue != null ) {
            sb.append(cookieValue);
            cookieValue = getCookieValue(cookies, prefix+(++nextCookieIndex));
        }
        return nextCookieIndex;
    }
    
    
    @VisibleForTesting
    protected static final String getCookieValue(Cookie[] cookies, String name) {
        // the request has no cookies at all
        if (cookies == null) {
            return null;
        }
        // Returns the value of the first cookie whose name matches, so a later duplicate name is
        // ignored.
        for (Cookie cookie : cookies) {
            if (name.equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }
    
    
    @VisibleForTesting
    protected static final boolean storeInCookies(String prefix, final Map<String, String> cookieProps, HttpServletResponse res, int existingCookieCount) {
        // With a 9000-character serialization the loop writes chunk 0 (4000 chars) and chunk 1
        // (4000), then chunk 2 gets the last 1000, leaving nextNewCookieIndex at 3; if
        // existingCookieCount is 5, chunks 3 and 4 are then expired.
        String cookieSerialization = serializeCookieMap(cookieProps);
        
        int nextNewCookieIndex = 0;
        
        // An empty map writes no chunk, so the loop below expires every existing chunk starting at
        // index 0.
        if ( ! cookieProps.isEmpty() ) {
        
            while (cookieSerialization.length() > MAX_COOKIE_SIZE) {
                setCookie(prefix, res, nextNewCookieIndex, cookieSerialization.substring(0, MAX_COOKIE_SIZE));
                cookieSerialization = cookieSerialization.substring(MAX_COOKIE_SIZE);
                nextNewCookieIndex++;
            }
            setCookie(prefix, res, nextNewCookieIndex, cookieSerialization);
            nextNewCookieIndex++;
        }
        
        final int firstExistingCookieIndexToExpire = nextNewCookieIndex;
        final int lastExistingCookieIndex = existingCookieCount - 1;
        for (int j = firstExistingCookieIndexToExpire; j <= lastExistingCookieIndex; j++) {
            expireCookie(prefix, res, j);
        }
        
        return true;
    }
    
    
    private static final void setCookie(String prefix, HttpServletResponse res, int index, String value) {
        final Cookie set = new Cookie(prefix+index, value);
        set.setMaxAge(PERMANENT_COOKIE_MAXAGE_SECONDS);
        res.addCookie(set);
    }
    
    
    private static final void expireCookie(String prefix, HttpServletResponse res, int index) {
        // An empty value with Max-Age 0 under the same name makes the browser delete that chunk.
        final Cookie expire = new Cookie(prefix+index, "");
        expire.setMaxAge(0);
        res.addCookie(expire);
    }
    
    
    @VisibleForTesting
    protected static final String serializeCookieMap(Map<String, String> cookieProps) {
        return NativeTypeConversion.map2string(cookieProps, true);
    }
    
    
    @VisibleForTesting
    protected static final void deserializeCookieMap(String mapstr, Map<String, String> cookieProps) {
        NativeTypeConversion.string2map(mapstr, cookieProps);
    }
    
    
    
    /**
     * Returns the text between the first and second '.', or everything after a lone '.': "a.b.c"
     * gives "b" and "a.b" gives "b". Input with no '.' gives null, and any exception (such as null
     * input) is swallowed and also yields null.
     */
    public static final String getChunkFromCookie(String cookie) {
        String rest = null;
        
        try { 
            final int delim = cookie.indexOf(DELIM);
            final int delim2 = cookie.indexOf(DELIM, delim+1);
            if ( delim != -1 ) {
                if ( delim2 != -1 ) {
                    rest = cookie.substring(delim+1, delim2);
                } else {
                    rest = cookie.substring(delim+1);
                }
            }
        } catch (Exception ex) {
            // silently ignore
        }
        return rest;
    }
    
    
    
    //  -------------  CookiePropStore  -------------------------------
    
    private int numberOfExistingCookies;
    private final HttpServletResponse res;
    private final String prefix;
    private final GetPutPropertyChangeTracker changeTracker;
    
    
    /**
     * The tracker starts from the properties parsed from the request, and puts made through this
     * store accumulate in it until commitChanges.
     */
    private CookiePropStore(GetProperty existing, int numberOfExistingCookies,
                            String prefix, HttpServletResponse res) {
        this.changeTracker = new GetPutPropertyChangeTracker(existing);
        this.numberOfExistingCookies = numberOfExistingCookies;
        this.res = res;
        this.prefix = prefix;
    }

    
    @Override
    public String toString() { return "PropStore: cookies {"+this.changeTracker+"}"; }
    @Override
    public final String getName() { return "Browser Preferences"; }


    
    @Override
    public final String getProperty(String name) { return this.changeTracker.getProperty(name); }

    @Override
    public final String[] getPropertyNames() { return this.changeTracker.getPropertyNames(); }
    
    @Override
    public final GetProperty getLocals() { return this.changeTracker.getLocals().toReadOnly(); }
    
    @Override
    public final GetProperty getDefaults() { return this.changeTracker.getDefaults(); }
    
    
    @Override
    public void putProperty(String name, String value) {
        this.changeTracker.putProperty(name, value);
    }

  
    // changes aren't saved automatically
    @Override
    public final int commitChanges(AdminRecord rec) {
        // Nothing is written to the response when no property changed.
        if ( ! this.changeTracker.hasChanges() ) { return 0; }
        
        final Map<String, String> allProps = changeTracker.getAllProperties();
        // Ceiling of serialized length over MAX_COOKIE_SIZE, matching the chunking in
        // storeInCookies: 9000 characters gives (9000+3999)/4000 = 3 cookies, and an empty map
        // gives 0.
        final int writtenCookies = allProps.isEmpty() ? 0
            : Math.max(1, (serializeCookieMap(allProps).length() + MAX_COOKIE_SIZE - 1) / MAX_COOKIE_SIZE);
        final boolean saved = storeInCookies(this.prefix, allProps, this.res, this.numberOfExistingCookies);
        if (saved) {
            this.numberOfExistingCookies = Math.max(this.numberOfExistingCookies, writtenCookies);
            // The tracker is cleared only after storeInCookies reports a successful write.
            this.changeTracker.clear();
            return 2;

        } else {
            return 1;
        }
    }
}
