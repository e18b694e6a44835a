/*
 * Converts cookies between their request form and a base64-packed form whose values start with
 * "{64}". Incoming cookies, from a servlet array or from a websocket handshake's Cookie headers,
 * are trimmed, copied and unpacked. Then the TractionID64 and TractionID login cookies are made to
 * carry the same value. Outgoing cookies go through packCookie, which skips the names in
 * COOKIES_NOT_BASE64_ENCODED; the handshake path parses its headers into Cookie objects and reuses
 * the array path, so both get the same decoding and syncing.
 */
package tsi.http;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;
import javax.servlet.http.Cookie;

import org.apache.commons.lang3.StringUtils;

public final class CookieUtil {
  private CookieUtil() {
  }
  
  /**
   * Marks a packed value: packCookieValue prepends it, unpackCookieValue strips it before
   * decoding, and a value already starting with it is not packed twice.
   */
  private final static String BASE64_COOKIE_SIGNAL_STRING = "{64}";
  
  /*
   * The cookies sent with a websocket handshake (its "Cookie" headers, "name=value; name2=value2"), handled like
   * getRequestCookies(Cookie[]).
   */
  public static Cookie[] getRequestCookies(javax.websocket.server.HandshakeRequest req) {
    final ArrayList<Cookie> sent = new ArrayList<Cookie>();
    final java.util.Map<String, java.util.List<String>> headers = req == null ? null : req.getHeaders();
    if (headers != null) {
      for (java.util.Map.Entry<String, java.util.List<String>> header : headers.entrySet()) {
        // Header names are matched ignoring case, and a header with a null value list is skipped.
        if (!"Cookie".equalsIgnoreCase(header.getKey()) || header.getValue() == null) continue;
        for (String line : header.getValue()) {
          for (String pair : StringUtils.split(line, ';')) {
            final int eq = pair.indexOf('=');
            // Skips pieces with no '=' or with nothing before it, such as "flag" or "=x".
            if (eq <= 0) continue;
            final String name = pair.substring(0, eq).trim();
            // Surrounding double quotes are removed only when present at both ends, so "a=\"b\""
            // yields value b.
            final String value = StringUtils.unwrap(pair.substring(eq + 1).trim(), '"');
            try {
              sent.add(new Cookie(name, value));
            }
            catch (IllegalArgumentException ex) {
              // The Cookie constructor throws IllegalArgumentException for a name it rejects; only
              // that pair is dropped and the rest of the handshake is kept.
              Debug.http.println("Skipping handshake cookie with an invalid name: ", name);
            }
          }
        }
      }
    }
    return getRequestCookies(sent.toArray(new Cookie[sent.size()]));
  }

  /*
   * Return trimmed copies of the supplied cookies, with base64-packed values decoded and the login cookies kept in
   * sync.
   */
  public static Cookie[] getRequestCookies(Cookie[] cookies) {
    // A null array gives an empty array rather than null.
    if (cookies == null) {
      return new Cookie[]{};
    }
    final ArrayList<Cookie> keep = new ArrayList<Cookie>();
    for (Cookie cookie : cookies) {
      final String name = cookie.getName().trim();
      final String value = cookie.getValue().trim();
      try {
        // The copy carries only the trimmed name and value; path, domain and other attributes of
        // the incoming cookie are not taken over.
        Cookie newCookie = new Cookie(name, value);
        unpackCookie(newCookie);
        keep.add(newCookie);
      }
      catch (Exception ex) {
        if (Debug.http.enabled()) {
          Debug.http.println("Can't decode cookie " + name + ", " + (name.startsWith("TractionID") ? "(suppressed)" : value));
        }
      }
    }

    // Runs after every cookie is unpacked, so any value copied between the login cookies is
    // already decoded.
    duplicateLoginCookie(keep);

    if (Debug.http.enabled()) {
      Debug.http.println("-------------AFTER------------");
      int i = 0;
      for (final Cookie cur : keep) {
        if (cur != null) {
          Debug.http.println(i++, "-name=", cur.getName(),
                             " value=", (cur.getName().startsWith("TractionID") ? "(suppressed)" : cur.getValue()),
                             " path=", cur.getPath(),
                             " domain=", cur.getDomain());
        }
      }
      Debug.http.println("------------------------------");
    }
    
    return keep.toArray(new Cookie[keep.size()]);
  }
  
  /**
   * Keep the TractionID64 and TractionID cookies in sync: if TractionID64 is present, its value is copied to
   * TractionID (which is added if missing); otherwise a TractionID cookie is copied to a new TractionID64.
   */
  private static final void duplicateLoginCookie(final ArrayList<Cookie> keep) {
    Cookie current = findCookie(keep, "TractionID64");
    Cookie legacy = findCookie(keep, "TractionID");
    if (current != null) {
      if (legacy != null) {
        // When both are present, TractionID64 wins and overwrites TractionID.
        legacy.setValue(current.getValue());
      }
      else {
        copyCookie(current, "TractionID", keep);
      }
    }
    else if (legacy != null) {
      copyCookie(legacy, "TractionID64", keep);
    }
  }

  private static final void copyCookie(Cookie cookie, String newname, ArrayList<Cookie> cookies) {
    // Only the value is copied into the new cookie, which is appended to the list.
    Cookie newCookie = new Cookie(newname, cookie.getValue());
    cookies.add(newCookie);
  }

  public static final void unpackCookie(Cookie c) {
    String v = c.getValue();
    v = unpackCookieValue(v);
    c.setValue(v);
  }

  @VisibleForTesting
  public static final String unpackCookieValue(String value) {
    // A null value or one without the prefix comes back unchanged.
    if ((value != null) && (value.startsWith(BASE64_COOKIE_SIGNAL_STRING))) {
      try {
        String ret = value.substring(BASE64_COOKIE_SIGNAL_STRING.length());
        byte[] b = ret.getBytes("ASCII");
        ByteArrayInputStream bais = new ByteArrayInputStream(b);

        InputStream is = MimeUtility.decode(bais, "base64");
        byte[] r = FileUtil.readContentBytes(is);
        // Decodes with the same internal encoding that packCookieValue uses, so with an
        // ASCII-compatible encoding "{64}aGk=" becomes "hi".
        ret = new String(r, Encoding.getInternalEncoding());
        r = null;
        is.close();
        b = null;
        return ret;
      }
      catch (IOException | MessagingException e) {
        e.printStackTrace(Debug.http);
        // On a decoding error the still-packed text is returned as it came in.
        return value;
      }
    }
    else {
      return value;
    }
  }

  public static final String[] COOKIES_NOT_BASE64_ENCODED = {"TractionView", "cp"};
  
  private static final boolean shouldEncodeCookie(Cookie c) {
    String name = c.getName();
    return Arrays.stream(COOKIES_NOT_BASE64_ENCODED).noneMatch(n -> n.equals(name));
  }
  
  public static final void packCookie(Cookie c) {
    if (shouldEncodeCookie(c)) {
      String v = c.getValue();
      v = packCookieValue(v);
      c.setValue(v);
    }
  }
  
  @VisibleForTesting
  public static final String packCookieValue(String value) {
    if (value == null) return null;
    // Already-packed values are returned as they are, so packing twice leaves them unchanged.
    if (value.startsWith(BASE64_COOKIE_SIGNAL_STRING)) return value;
    try {
      byte[] b = value.getBytes(Encoding.getInternalEncoding());

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      OutputStream os = MimeUtility.encode(baos, "base64");
      os.write(b, 0, b.length);
      // Flushing makes the encoder write its pending bytes into baos before the buffer is read.
      os.flush();
      baos.flush();
      String ret = baos.toString("ASCII");
      // The MIME base64 encoder breaks long output into lines, and the breaks are removed so the
      // value stays on one line.
      ret = StringUtil.removeLineBreaks(ret);
      return BASE64_COOKIE_SIGNAL_STRING + ret;
    }
    catch (IOException | MessagingException e) {
      e.printStackTrace(Debug.http);
      return value;
    }
  }
  
  /**
   * Returns the first cookie whose name matches exactly and with case; null if none matches.
   */
  public static Cookie findCookie(Cookie[] cookies, String name) {
    for (Cookie cookie : cookies) {
      if (cookie.getName().equals(name)) {
        return cookie;
      }
    }
    return null;
  }
  
  /**
   * The same lookup over a list, used while the login cookies are being synced.
   */
  private static Cookie findCookie(Collection<Cookie> cookies, String name) {
    for (Cookie cookie : cookies) {
      if (cookie.getName().equals(name)) {
        return cookie;
      }
    }
    return null;
  }
}
