/*
 * Keeps properties on the browser side in a run of cookies named by a prefix followed by 0, 1, 2
 * and so on. createInstance joins the values of consecutive cookies up to the first missing index,
 * parses the joined text into a map with NativeTypeConversion and wraps it in a change tracker
 * that takes puts. commitChanges writes the whole property set again, split into chunks of at most
 * MAX_COOKIE_SIZE characters, and expires older cookies past the new chunk count. All cookies go
 * to the response given at creation.
 */
package com.bralatix.sdk.props;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.admin.AdminRecord;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("javadoc")
public final class CookiePropStore implements PropStore
{
/**
 * Five years in seconds: 60 * 60 * 24 * 365 * 5 = 157,680,000.
 */
public static final int PERMANENT_COOKIE_MAXAGE_SECONDS = ((((60 * 60) * 24) * 365) * 5);
private static final String BROWSER_PREFERENCES_COOKIE_NAME_PREFIX = "BrowserPrefs";

public static final CookiePropStore createInstanceForBrowserPreferences(HttpServletRequest req, HttpServletResponse res)
  {
    return createInstance(req, res, BROWSER_PREFERENCES_COOKIE_NAME_PREFIX);
  }


public static final CookiePropStore createInstance(final HttpServletRequest req, final HttpServletResponse res, final String prefix)
  {
    Objects.requireNonNull(req, "Request");
    Objects.requireNonNull(res, "Response");
    final StringBuilder sb = new StringBuilder();
    // Stops at the first gap, so with cookies p0, p1 and p3 only p0 and p1 are joined and the
    // count is 2.
    final int numberOfCookies = collateCookies(prefix, req, sb);
    final Map<String, String> cookieProps = new HashMap<>();
    deserializeCookieMap(sb.toString(), cookieProps);

    return new CookiePropStore(SimpleProperties.asGetProperty(cookieProps), numberOfCookies, prefix, res);
  }


@VisibleForTesting
protected static final int collateCookies(final String prefix, final HttpServletRequest req, final StringBuilder sb)
  {
    final Cookie[] cookies = req.getCookies();
    int nextCookieIndex = 0;
    String cookieValue = getCookieValue(cookies, (prefix + nextCookieIndex));
    while (cookieValue != null)
    {
      sb.append(cookieValue);
      ++nextCookieIndex;
      cookieValue = getCookieValue(cookies, (prefix + nextCookieIndex));
    }
    return nextCookieIndex;
  }


@VisibleForTesting
protected static final String getCookieValue(final Cookie[] cookies, final String name)
  {
    // A request without cookies yields null here, so collateCookies joins nothing and returns 0.
    if (cookies == null)
      return null;
    for (final Cookie cookie : cookies)
    {
      if (name.equals(cookie.getName()))
        return cookie.getValue();
    }
    return null;
  }


@VisibleForTesting
protected static final boolean storeInCookies(final String prefix, final Map<String, String> cookieProps, final HttpServletResponse res,
    final int existingCookieCount)
  {
    String cookieSerialization = serializeCookieMap(cookieProps);

    int nextNewCookieIndex = 0;
    // An empty map writes no cookie, so every existing cookie is expired below.
    if (!cookieProps.isEmpty())
    {
      // A 9,500-character serialization becomes chunks of 4,000, 4,000 and 1,500 in cookies 0, 1
      // and 2.
      while (cookieSerialization.length() > MAX_COOKIE_SIZE)
      {
        setCookie(prefix, res, nextNewCookieIndex, cookieSerialization.substring(0, MAX_COOKIE_SIZE));
        cookieSerialization = cookieSerialization.substring(MAX_COOKIE_SIZE);
        ++nextNewCookieIndex;
      }
      // The remainder is at most MAX_COOKIE_SIZE long
      setCookie(prefix, res, nextNewCookieIndex, cookieSerialization);
      ++nextNewCookieIndex;
    }

    // Expire any remaining cookies...
    final int firstExistingCookieIndexToExpire = nextNewCookieIndex;
    final int lastExistingCookieIndex = existingCookieCount - 1;

    // If 5 cookies existed and 3 were written, indices 3 and 4 are expired; if at least as many
    // were written as existed, the loop does not run.
    for (int j = firstExistingCookieIndexToExpire; j <= lastExistingCookieIndex; j++)
    {
      expireCookie(prefix, res, j);
    }

    return true;
  }


private static final void setCookie(final String prefix, final HttpServletResponse res, final int i, final String value)
  {
    final Cookie set = new Cookie(prefix + i, value);
    set.setMaxAge(PERMANENT_COOKIE_MAXAGE_SECONDS);
    res.addCookie(set);
  }


private static final void expireCookie(final String prefix, final HttpServletResponse res, final int j)
  {
    // A max age of 0 tells the browser to delete the cookie of that name.
    final Cookie expire = new Cookie(prefix + j, "");
    expire.setMaxAge(0);
    res.addCookie(expire);
  }


@VisibleForTesting
protected static final String serializeCookieMap(final Map<String, String> cookieProps)
  {
    return NativeTypeConversion.map2string(cookieProps, true);
  }


@VisibleForTesting
protected static final void deserializeCookieMap(final String mapstr, final Map<String, String> cookieProps)
  {
    NativeTypeConversion.string2map(mapstr, cookieProps);
  }


/**
 * Returns the text between the first and second '.', or up to the end if there is only one:
 * "a.b.c" and "a.b" both give "b", and no dot gives null. A null argument also ends as null
 * through the caught exception.
 */
public static final String getChunkFromCookie(final String cookie)
  {
    String rest = null;
    try
    {
      final int delim = cookie.indexOf('.');
      final int delim2 = cookie.indexOf('.', delim + 1);
      if (delim != -1)
      {
        if (delim2 != -1)
          rest = cookie.substring(delim + 1, delim2);
        else
          rest = cookie.substring(delim + 1);
      }
    }
    catch (final Exception e)
    {}
    return rest;
  }


private static final char DELIM = '.';
private static final int MAX_COOKIE_SIZE = 4000;
private final HttpServletResponse res;
private final String prefix;
private final GetPutPropertyChangeTracker changeTracker;
/**
 * Raised by commitChanges so that a later commit also expires cookies written by an earlier one.
 */
private int numberOfExistingCookies;


private CookiePropStore(final GetProperty existing, final int numberOfExistingCookies, final String prefix, final HttpServletResponse res)
  {
    this.changeTracker = new GetPutPropertyChangeTracker(existing);
    this.numberOfExistingCookies = numberOfExistingCookies;
    this.res = res;
    this.prefix = prefix;
  }


@Override
public String toString()
  {
    return "PropStore: cookies {" + changeTracker + "}";
  }


@Override
public final String getName()
  {
    return "Browser Preferences";
  }


@Override
public final String getProperty(final String name)
  {
    return changeTracker.getProperty(name);
  }


@Override
public final Set<String> getPropertyNames()
  {
    return changeTracker.getPropertyNames();
  }


@Override
public final GetProperty getLocals()
  {
    return changeTracker.getLocals().toReadOnly();
  }


@Override
public final GetProperty getDefaults()
  {
    return changeTracker.getDefaults();
  }


@Override
public void putProperty(final String name, final String value)
  {
    changeTracker.putProperty(name, value);
  }


@Override
public final int commitChanges(final AdminRecord rec)
  {
    // Without tracked changes nothing is written and 0 is returned; 2 means cookies were written,
    // and 1 is returned if storeInCookies reports failure.
    if (!changeTracker.hasChanges()) return 0;
    final Map<String, String> allProps = changeTracker.getAllProperties();
    // Ceiling division that counts the chunks storeInCookies writes: 9,500 characters gives (9,500
    // + 3,999) / 4,000 = 3 cookies.
    final int writtenCookies = allProps.isEmpty() ? 0
        : Math.max(1, (serializeCookieMap(allProps).length() + MAX_COOKIE_SIZE - 1) / MAX_COOKIE_SIZE);
    final boolean saved = storeInCookies(prefix, allProps, res, numberOfExistingCookies);
    if (saved)
    {
      // Taking the max keeps indices expired just now in the count, so a later commit expires them
      // again; clearing the tracker means the next commit writes only after further puts.
      numberOfExistingCookies = Math.max(numberOfExistingCookies, writtenCookies);
      changeTracker.clear();
      return 2;
    }
    else
      return 1;
  }
}
