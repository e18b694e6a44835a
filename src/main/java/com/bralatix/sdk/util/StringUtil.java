package com.bralatix.sdk.util;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

    private static final Random random = new SecureRandom();

/** Lower-cases a string, null-safe. */
public static final UnaryOperator<String> STRING2LOWERCASE = new UnaryOperator<String>() {
            @Override
            public final String apply(final String rawValue) {
                return StringUtils.lowerCase(rawValue);
            }
        };

/** Converts HTML to plain text using the thread-local Transformer.
  * Blank values are returned unchanged.
  */
public static final UnaryOperator<String> HTML2PLAINTEXT = new UnaryOperator<String>() {
            @Override
            public final String apply(final String value) {
                if (StringUtils.isBlank(value)) {
                    return value;
                }
                return ThreadLocalData.getPlainTextXformer().transform(value);
            }
        };

private static final int MAX_LINE = 76;

/** True for the ASCII digits '0' to '9' only. */
public static final boolean isAsciiDigit(char c) {
    switch (c) {
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
            return true;
        default:
            return false;
    }
}

/** True if the string is not blank and consists only of ASCII digits. */
public static final boolean isNonNegativeNumber(final String str) {
    if (StringUtils.isBlank(str)) {
        return false;
    }
    final int len = str.length();
    for (int i = 0; i < len; i++) {
        if (!isAsciiDigit(str.charAt(i))) {
            return false;
        }
    }
    return true;
}


/** Count the number of times a specific character
   appears in a string */
public static final int countChars(String str, char c) {
    if (str == null) {
        return 0;
    }

    int count = 0;
    int idx = str.indexOf(c);
    while (idx != -1) {
        count++;

        idx = str.indexOf(c, idx + 1);
    }

    return count;
}


/**
 * Compares 2 version strings, returning -1 if v1 is less than v2, 1 if it is
 * greater and 0 if they are equal or either is null. A leading "Version " is
 * ignored; the leading numeric part is compared as a number and any
 * remaining text is compared as a string.
 */
public static final int compareVersions(String v1, String v2) {
    int ret = 0;

    if ((v1 != null) && (v2 != null)) {
        // Only an exact leading "Version " (with the space) is stripped; other prefixes take part
        // in the comparison.
        v1 = chopVersion(v1);
        v2 = chopVersion(v2);

        if (!v1.equals(v2)) {
            StringBuffer r1 = new StringBuffer();
            StringBuffer r2 = new StringBuffer();

            double b1 = baseVersion(v1, r1);
            double b2 = baseVersion(v2, r2);

            if (b1 == b2) {
                // With equal numeric parts the suffixes decide, and unequal suffixes never return
                // 0, so "1.0" and "1.0 " differ.
                ret = Integer.signum(r1.toString().compareTo(r2.toString()));
            } else {
                ret = (b1 < b2) ? -1 : 1;
            }
        } // else they are equal
    }

    return ret;
}

private static final String chopVersion(String ver) {
    if (ver.startsWith("Version ")) {
        ver = ver.substring(8);
    }

    return ver;
}

/**
 * Parses the leading run of digits and dots, up to any second dot, as a double and appends
 * everything after it to rest.
 * For "2.5beta" this returns 2.5 and rest gets "beta"; a string starting with a letter returns 0
 * and leaves rest empty.
 */
private static final double baseVersion(String ver, StringBuffer rest) {
    double ret = 0;

    int sz;

    if (ver != null) {
        sz = ver.length();
    } else {
        sz = 0;
    }

    int alpha = sz;

    for (int i = 0; i < sz; i++) {
        char c = ver.charAt(i);

        if (!Character.isDigit(c) && (c != '.')) {
            alpha = i;

            break;
        }
    }

    if (alpha == 0) {
        ret = 0;
    } else {
        // The numeric part ends at a second dot, so for "1.2.3" 1.2 is parsed and ".3" goes to
        // rest.
        final int second = ver.indexOf('.', ver.indexOf('.') + 1);
        if ((second != -1) && (second < alpha)) {
            alpha = second;
        }
        ret = Double.parseDouble(ver.substring(0, alpha));
        rest.append(ver.substring(alpha));
    }

    return ret;
}

/**
 * Add a string to a string every <code>toolong</code> size.
 * Try to insert where breakchar is found, but at least
 * <code>minbreak</code> characters must exist between
 * the breakchar insertions
 */
public static final String breakApartLongString(String str, char breakchar,
                                                String insert, int minbreak,
                                                int toolong) {
    String ret = str;

    if (str != null) {
        final int len = str.length();

        if (len > toolong) {
            StringBuffer sb = new StringBuffer(len * 2);

            int br = -1, skipped = 0;
            int s = 0;

            for (int i = 0; i < len; i++) {
                final char c = str.charAt(i);

                if (c == breakchar) {
                    br = i + 1;
                }

                skipped++;

                // A break is taken only after more than toolong characters since the last insert
                // and when the piece would be longer than minbreak.
                if ((br != -1) && (skipped > toolong) &&
                    (br - s > minbreak)) {
                    sb.append(str.substring(s, br));
                    sb.append(insert);
                    s = br;
                    // Characters already scanned past the chosen break count toward the next
                    // segment's length.
                    skipped = i - br;
                }
            }

            // If no break point was ever used, the original string is returned unchanged rather
            // than the partial buffer.
            if (s != 0) {
                sb.append(str.substring(s));
                ret = sb.toString();
            }
        }
    }

    return ret;
}

/**
 * Rough estimate of the memory used by a string, in bytes.
 */
public static final long sizeOf(final String s) {
    return s == null ? 4 : s.length() * 2 + 32;
}

/**
 * Escapes ampersands in URLs; delegates to FormUtil.
 */
public static final String escapeAmpsInURLs(String str) {
    return FormUtil.escapeAmpsInURLs(str);
}


public static final void printPointer(char[] c, int p, PrintWriter ps) {
    printPointer(c, p, ps, 76);
}

/**
 * Show the context around position <code>p</code> and print a carat
 * under the character at <code>p</code>
 */
public static final void printPointer(char[] c, int p, PrintWriter ps,
                                      int maxline) {
    int maxtrail = maxline / 2;
    printPointer(c, p, ps, maxline, maxline - maxtrail, maxtrail);
}

/**
 * Show the context around position <code>p</code>
 * (showing at most <code>maxlead</code> characters before the
 * error and <code>maxtrail</code> chars after) and
 * print a carat under the character at <code>p</code>
 */
public static final void printPointer(char[] c, int p, PrintWriter ps,
                                      int maxline, int maxlead, int maxtrail) {
    if (p < 0) {
        p = 0;
    }

    // An empty array makes p -1 here, and the later String construction will then fail.
    if (p > c.length - 1) {
        p = c.length - 1;
    }

    int leading = 0, trailing = 0;

    // do this for leading
    int i = p - 1;

    while ((i >= 0) && (c[i] != '\n') && (c[i] != '\r')) {
        if (++leading == maxlead) {
            break;
        }

        i--;
    }

    // Lead characters not used (because a line start came first) are given to the trailing side,
    // so the window keeps about maxline characters.
    maxtrail += (maxlead - leading);

    i = p;

    // do this for trailing
    while ((i < c.length) && (c[i] != '\n') && (c[i] != '\r')) {
        if (++trailing == maxtrail) {
            break;
        }

        i++;
    }

    // The opposite case: trailing stopped early at a line end, so the lead is allowed to grow by
    // the unused trailing amount.
    if ((leading == maxlead) && (trailing < maxtrail)) {
        // we got to the maxlead but not the maxtrail
        maxlead += (maxtrail - trailing);
    }

    // now march backward again and see if we can
    // get some more leading
    i = p - leading - 1;

    while ((i >= 0) && (c[i] != '\n') && (c[i] != '\r')) {
        if (++leading == maxlead) {
            break;
        }

        i--;
    }

    // The printed slice starts leading characters before p, so the caret lands under c[p] when it
    // is printed after leading spaces.
    ps.println(new String(c, p - leading, (leading + trailing)));
    ps.println(nchars(leading, ' ') + '^');
}

public static final void printRange(char[] c, int start, int end,
                                    PrintWriter ps) {
    printRange(c, start, end, ps, 76);
}

/**
 * Show the context around positions <code>start</code> and <code>end</code>
 * and print a carat under the last line and the range from start to end.
 */
public static final void printRange(char[] c, int start, int end,
                                    PrintWriter ps, int maxline) {
    printRange(c, start, end, ps, maxline, 5, 5);
}

/**
 * Show the context around positions <code>start</code> and <code>end</code>
 * (showing at most <code>maxlead</code> characters before the error and
 * <code>maxtrail</code> chars after) and print a carat under the last
 * line and the range from start to end.
 */
public static final void printRange(char[] c, int start, int end,
                                    PrintWriter ps, int maxline, int maxlead,
                                    int maxtrail) {
    if (start > end) {
        int t = start;

        start = end;
        end = t;
    }

    if (start < 0) {
        start = 0;
    }

    if (end > c.length - 1) {
        end = c.length - 1;
    }

    if (start == end) {
        printPointer(c, start, ps, maxline, maxlead, maxtrail);

        return;
    }

    // print the actual error pointer chars
    int maxrange = maxline - maxlead - maxtrail;
    final String range = formrange(c, start, end, maxrange);

    // Room left over from a short range is split evenly between lead and trail; an odd remainder
    // is dropped.
    int extra = maxrange - range.length();

    if (extra > 0) {
        maxlead += (extra / 2);
        maxtrail += (extra / 2);
    }

    int leading = 0, trailing = 0;

    // do this for leading
    int i = start - 1;

    while ((i >= 0) && (c[i] != '\n') && (c[i] != '\r')) {
        if (++leading == maxlead) {
            break;
        }

        i--;
    }

    maxtrail += (maxlead - leading);

    i = end;

    // do this for trailing
    while ((i < c.length) && (c[i] != '\n') && (c[i] != '\r')) {
        if (++trailing == maxtrail) {
            break;
        }

        i++;
    }

    if ((leading == maxlead) && (trailing < maxtrail)) {
        // we got to the maxlead but not the maxtrail
        maxlead += (maxtrail - trailing);
    }

    // now march backward again and see if we can
    // get some more leading
    i = start - leading - 1;

    while ((i >= 0) && (c[i] != '\n') && (c[i] != '\r')) {
        if (++leading == maxlead) {
            break;
        }

        i--;
    }

    String lead = new String(c, start - leading, leading);
    // trailing counted c[end] itself, which is already part of range, so one less character is
    // taken after end.
    String trail = new String(c, end + 1, (trailing == 0 ? 0 : trailing - 1));

    // Replace tabs with single spaces so the marker line stays aligned.
    lead = FormUtil.findReplace(lead, "\t", " ");
    trail = FormUtil.findReplace(trail, "\t", " ");

    ps.println(lead + range + trail);
    // The marker spans the full range: a bar at each end with range length minus two dashes
    // between.
    ps.println(nchars(leading, ' ') + '|' +
               nchars(range.length() - 2, '-') + "|");
}

/**
 * "Form a range" by removing unnecessary spaces.
 * If the result is still longer than <code>max</code>
 * chars, then clip the middle out.
 */
private static final String formrange(char[] c, int start, int end, int max) {
    final String range = new String(c, start, (end - start + 1));
    char[] r = range.toCharArray();

    for (int i = 0; i < r.length; i++) {
        // Line breaks inside the range become spaces so the range prints on one line and stays
        // aligned with its marker.
        if ((r[i] == '\n') || (r[i] == '\r')) {
            r[i] = ' ';
        }
    }

    if (r.length <= max) {
        return new String(r);
    }

    int spaces = 0, last = 0;
    int i;
    StringBuffer smaller = new StringBuffer();

    for (i = 1; i < r.length - 1; i++) {
        if (r[i] == ' ') {
            spaces++;
        } else {
            // A run of five or more spaces is collapsed to "..."; the first and last characters
            // are never treated as part of such a run.
            if (spaces >= 5) {
                smaller.append(new String(r, last, (i - last - spaces)));
                smaller.append("...");
                last = i;
            }

            spaces = 0;
        }
    }

    if (spaces >= 5) {
        smaller.append(new String(r, last, (i - last - spaces)));
        smaller.append("...");

        last = i;
    }

    smaller.append(new String(r, last, (r.length - last)));

    if (smaller.length() <= max) {
        return smaller.toString();
    }

    // now reduce the size...
    String left, right;
    int ll, lr;

    // Left and right sizes leave room for "..." so the result is at most max characters; for max
    // 20 that is 9 + 3 + 8 = 20.
    if ((max % 2) == 0) {
        ll = (max / 2) - 1;
        lr = (max / 2) - 2;
    } else {
        ll = ((max - 1) / 2) - 1;
        lr = ((max - 1) / 2) - 1;
    }

    left = smaller.substring(0, ll);
    right = smaller.substring(smaller.length() - lr);

    return left + "..." + right;
}

private static final String nchars(int n, char c) {
    StringBuffer ret = new StringBuffer();

    for (int i = 0; i < n; i++) {
        ret.append(c);
    }

    return ret.toString();
}

public static boolean containsIgnoreCase(final Collection<String> coll, final String val) {

    for (final String s : coll) {
        if ( s == null ) {
            if (val == null) {
                return true;
            }
        } else if ( val != null && s.equalsIgnoreCase(val) ) {
            return true;
        }
    }

    return false;
}

public static final String getXmlStringFromBytes(final byte[] bytes) {
  return StringUtil.getString(bytes,
                              StringUtil.getCharsetFromXmlEncoding(bytes));
}

/**
 * Matches only a declaration at the very start of the string, and only when encoding uses double
 * quotes.
 */
private final static Pattern XML_PRAGMA_WITH_ENCODING = Pattern.compile("^<\\?xml\\s.*encoding=\"([^\"]+)\".*\\?>");

public static final String getCharsetFromXmlEncoding(final byte[] xmlBytes) {
    try {
      // The XML declaration is read as US-ASCII only to find the encoding name; any failure falls
      // back to UTF-8.
      final String asciiXml = new String(xmlBytes, "US-ASCII");
      final String enc = StringUtil.getCharsetFromXmlEncoding(asciiXml);
      return (enc == null ? "UTF-8" : enc);
    } catch (Exception e) {
       e.printStackTrace(Debug.log);
    }// end of try-catch

    return "UTF-8";
  }// end of getCharsetFromXmlEncoding()

public static final String getCharsetFromXmlEncoding(final String xmlString) {
  return getCharsetFromXmlEncoding(xmlString, null);
}// end of getCharsetFromXmlEncoding()

public static final String getCharsetFromXmlEncoding(final String xmlString,
                                                     final String defaultEncoding) {
    if (xmlString == null) {
        return null;
    }

    Matcher m = XML_PRAGMA_WITH_ENCODING.matcher(xmlString);

    if (m.find()) {
        final String encName = m.group(1);

        if ((encName != null) && !encName.trim().equals("")) {
            return encName;
        }
    }

    return defaultEncoding;
}


public static final String getString( final byte[] bytes, final String encoding ) {
    int bom_length = 0;

    //Check for utf8 bom
    if( bytes.length > 3 && bytes[0] == (byte)0xef && bytes[1] == (byte)0xbb && bytes[2] == (byte)0xbf ) {
        bom_length = 3;
    }

    if( bom_length > 0 ) {
        //need to use bytes.length here because of the offset
        final int bytes_remaining = bytes.length - bom_length;
        return new String( bytes, bom_length, bytes_remaining, StandardCharsets.UTF_8 );
    }
    else {
      try {
        return new String( bytes, encoding );
      }
      catch (UnsupportedEncodingException e) {
        Debug.logWarning(Debug.sdk, e, "Failed to translate bytes to string using encoding " + encoding);
      }
      // An unknown encoding name is logged and the bytes are decoded as UTF-8 instead.
      return new String( bytes, StandardCharsets.UTF_8 );
    }
}


public static final String makeTitleFromContent(String content) {
    final Transformer xform = ThreadLocalData.getPlainTextXformer();

    String textonly = xform.transform(content);

    int newline = textonly.indexOf('\n');

    if (newline != -1) {
        textonly = textonly.substring(0, newline);
    }

    // at most 50 characters, cut after a whole word
    return truncateTokenized(textonly, 50, " ... ");
}

public static final int indexOf(String str, char[] find, int fromIndex) {
    if (fromIndex < 0) {
        fromIndex = 0;
    }
    
    for (int i = fromIndex; i < str.length(); i++) {
        for (char c : find) {
            if (str.charAt(i) == c) {
                return i;
            }
        }
    }

    return -1;
}

public static final int indexOf(String str, String[] find, int fromIndex) {
    if (fromIndex < 0) {
        fromIndex = 0;
    }
    
    int min = Integer.MAX_VALUE;

    for (String f : find) {
        final int index = str.indexOf(f, fromIndex);
        if ((0 <= index) && (index < min)) {
            min = index;
        }
    }

    // min stays at Integer.MAX_VALUE when nothing is found, which this turns into -1.
    if (min > str.length()) {
        min = -1;
    }

    return min;
}

public static final boolean startsWith(String str, String[] find) {

    for (String f : find) {
        if (str.startsWith(f)) {
            return true;
        }
    }

    return false;
}

public static final String truncate(String str, int max, String append) {
  return truncate(str, max, x -> append);
  }
public static final String truncate(String str, int max, Function<Void,String> appendProvider) {
    if (max >= 0 && str.length() > max) {
        // The provider is called only when truncation is needed, so a costly suffix is built
        // lazily.
        final String append = appendProvider.apply(null);
        // The appended suffix counts toward max; if the suffix alone is longer than max, the
        // string is returned untruncated.
        max -= append.length();

        if (max >= 0) {
            return str.substring(0, max) + append;
        }
    }

    return str;
}

public static final String substringAfterNthOccurrence(final String str, final String searchString, final int n)
{
    if((str == null) || (searchString == null) || (n <= 0) || (searchString.isEmpty()))
    {
        return str;
    }

    int index = -1;
    for(int i=0; i<n; ++i)
    {
        index = str.indexOf(searchString, index + 1);
        if(index == -1)
        {
            return str;
        }
    }

    // The result is the text after the nth match. For "a-b-c", "-" and n 2 it returns
    // "c".
    return str.substring(index + searchString.length());
}

/**
 * Print the characters and hex values of the first <code>len</code> bytes.
 * @param b  the bytes we want to display
 * @param len the number of bytes of the array to display
 */
public static final String toHexDebug(final byte[] b, final int len) {
    final StringBuilder tmp = new StringBuilder();

    for (int x = 0; x < len; x++) {
        tmp.append(Character.valueOf((char) b[x]).toString());
        tmp.append("[");
        tmp.append(Long.toHexString(b[x] & 0xff));
        tmp.append("] ");
      }

    return tmp.toString();
  }


public static final String getPropertyToString(final GetProperty get, final String[] propertyNames) {
  final StringBuilder ret = new StringBuilder();

  boolean first = true;

  for (final String name: propertyNames) {
    if (first) {
      first = false;
    } else {
      ret.append(",");
    }

    ret.append(name);
    ret.append(":");
    ret.append(get.getProperty(name));
  }

  return ret.toString();
}

public static final String getPropertyToString(final GetProperty get, final Iterable<String> propertyNames) {
  final StringBuilder ret = new StringBuilder();

  boolean first = true;

  for (final String name: propertyNames) {
    if (first) {
      first = false;
    } else {
      ret.append(",");
    }

    ret.append(name);
    ret.append(":");
    ret.append(get.getProperty(name));
  }

  return ret.toString();
}


public static final String getPropertyToString(final GetProperty2 get) {
  return getPropertyToString(get, get.getPropertyNames());
}

public static final String removeLineBreaks(final String s) {
      if(StringUtils.isEmpty(s)) {
        return s;
    }

      StringBuilder sb = null;
    final int sz = s.length();
      // Marks the start of a content segment (at the first non break char)
      int segmentStart = -1;
    for(int i=0; i<sz; ++i) {

      char c = s.charAt(i);

      if(segmentStart == -1) {
          if(isLineBreakChar(c) == false) {
              segmentStart = i;
          } // end of if()
      } // end of if()
      else {
          if(isLineBreakChar(c)) {
              if(sb == null) {
                  sb = new StringBuilder();
              } // end of if()

              sb.append(s.substring(segmentStart, i));
              segmentStart = -1;
          } // end of if()
      } // end of else


      // This switch repeats the line-break test done just above; the segment has already been
      // closed, so it appends nothing more.
      switch(s.charAt(i)) {
      case '\n':
      case '\r':
          if(segmentStart != -1) {
              if(sb == null) {
                  sb = new StringBuilder();
              } // end of if()

              sb.append(s.substring(segmentStart, i));
              segmentStart = -1;
          } // end of if()
          break;
      default:
          if(segmentStart == -1) {
              segmentStart = i;
          } // end of if()
      } // end of switch()
    } // end of for()


    if(segmentStart != -1) {
        final String remainder = s.substring(segmentStart, sz);
        if(sb == null) {
            return remainder;
        } // end of if()
        sb.append(remainder);
    } // end of if()


    if(sb == null) {
        return "";
    } // end of if()

    return sb.toString();
}

public static final boolean isLineBreakChar(char c) {
    switch(c) {
    case '\n':
    case '\r':
        return true;
    default:
        return false;
    }

}

public static final String lineBreaksToNewlines(final String s) {
    if(s == null) {
        return null;
    } // end of if()

    // "\n\r" is listed before single characters so each two-character pair becomes one newline,
    // not two.
    return s.replaceAll("(\\n\\r|\\r\\n|\\n|\\r)", "\n");
}

public final static void safeAppend(StringBuilder buffer, Object o) {
    if(buffer == null || o == null) {
        return;
    }

    buffer.append(o);
}

/**
 * Given a CharBuffer, randomize the character sequence
 * @param buffer
 */
public static final void randomize(CharBuffer buffer) {
    int n;
    // Each position is swapped with a random index in the remaining view, which is a Fisher-Yates
    // shuffle only when position is 0.
    for(int i=buffer.position(); i<buffer.limit(); ++i) {
        n = random.nextInt(buffer.length());
        final char c = buffer.get(n);
        buffer.put(n, buffer.get(i));
        buffer.put(i, c);
    }
}

/** Given a String, randomize the character sequence. Data will be owned by
       the caller. */
public static final String randomize(final String str) {
    final char[] ret = str.toCharArray();
    final CharBuffer buffer = CharBuffer.wrap(ret);
    randomize(buffer);
    return new String(ret);
}

/**
 * Given a palette of characters, return a single randomly picked character from it
 * @param palette  the characters to randomly pick a character from
 */
public static final char getRandomCharacter(CharSequence palette) {
    final char rand = palette.charAt(random.nextInt(palette.length()));
    return rand; 
}

/**
 * Given a length and a palette of characters, produce a random character sequence of a
 * given length by picking randomly from the palette.
 * @param length  the length of the resulting character sequence
 * @param palette  the characters to randomly pick from
 */
public static final CharSequence getRandomSequence(final int length, final CharSequence palette) {
    char[] ret = new char[length];
    CharBuffer buffer = CharBuffer.wrap(ret);
    fillRandom(palette, buffer);
    // fillRandom advanced the position to the end; flip resets it so randomize shuffles the
    // characters just written.
    buffer.flip();
    randomize(buffer);
    return new String(ret);
}

public static final void fillRandom(CharSequence palette, CharBuffer destination) {
    fillRandom(palette, destination, destination.length());
}

public static final void fillRandom(CharSequence palette, Appendable destination, int count) {
    for(int i=0; i<count; ++i) {
        try {
            destination.append(getRandomCharacter(palette));
        } 
        catch (IOException e) {
            throw new TractionRuntimeException(e);
        }
    }
}

public final static int indexOfNotEscaped(final String str, final char ch) {
    return indexOfNotEscaped(str, ch, 0);
}

public final static int indexOfNotEscaped(final String str, final char ch, final int start) {
    for(int i=start; i<str.length(); ++i) {
        if(str.charAt(i) == ch) {
            // Only a single preceding backslash is checked, so a match after an escaped backslash
            // ("\\\\x") is still treated as escaped.
            if(i == 0 || str.charAt(i-1) != '\\') {
                return i;
            }
        }
    }

    return -1;
}


public final static boolean containsCharactersInOrderIgnoreCase(final String str,
                                                                final String search) {
    return containsCharactersInOrder_(StringUtils.lowerCase(str), StringUtils.lowerCase(search));
}


public final static boolean containsCharactersInOrder(final String str, final String search) {
    return containsCharactersInOrder_(str, search);
}

private final static boolean containsCharactersInOrder_(final String str,
                                                        final String search) {
    
    if(!StringUtils.isEmpty(str) && !StringUtils.isEmpty(search)) {
        int next = -1;
        for(int i=0; i<search.length(); ++i) {
            // Each character of search must appear after the previous match, in order but not
            // necessarily next to it; an empty search returns false.
            next = str.indexOf(search.charAt(i), next+1);
            if(next == -1) {
                return false;
            } // end of if()
        } // end of for()
        
        return true;
    } // end of if()

    return false;
}

public final static Iterable<String> getTrimmedNonEmptyLines(final String str) {
        // The filter keeps the lines that are not blank and the converter trims them.
        return CollectionsUtil.convertingIterable(CollectionsUtil.filteringIterable(getLines(str),
                                                                                    StringUtils::isNotBlank),
                                                  String::trim) ;
    }

/** Split a string into the lines which compose it. A run of line separators
       (\n and \r in any combination) counts as one separator. The lines will
       not be trimmed. A blank string yields no lines. */
public final static Iterable<String> getLines(final String str) {
    if(StringUtils.isBlank(str)) {
        return Collections.emptyList();
    } // end of if()

    return new Iterable<String>() {
            @Override
            public final Iterator<String> iterator() {
                // The split runs again every time iterator() is called, so each iteration starts
                // over on the same string.
                return Arrays.asList(str.split("[\\n\\r]+")).iterator();
            }// end of iterator()
        };

}// end of getLines()

    // ==== joining, splitting, trimming, quoting and character helpers ====

    /** Maps a character to a replacement string, or null to keep it. */
    @FunctionalInterface
    public interface CharToStringMapper {
        String getReplacement(char c);
    }

    /** Maps a character to another character. */
    @FunctionalInterface
    public interface CharMapper {
        char map(char c);
    }

    /** A pair of characters that enclose text, e.g. quotation marks; as a function it encloses its argument. */
    public interface TextEnclosureScheme extends UnaryOperator<String> {
        char start();

        char end();

        @Override
        default String apply(final String text) {
            return start() + text + end();
        }
    }

    /** The common enclosure schemes. */
    public enum StandardTextEnclosureScheme implements TextEnclosureScheme {
        SINGLE_QUOTATION_MARKS('\'', '\''),
        DOUBLE_QUOTATION_MARKS('"', '"'),
        PARENTHESES('(', ')'),
        SQUARE_BRACKETS('[', ']'),
        ANGLE_BRACKETS('<', '>');

        private final char start;
        private final char end;

        private StandardTextEnclosureScheme(final char start, final char end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public final char start() {
            return start;
        }

        @Override
        public final char end() {
            return end;
        }
    }

    /** Joins with ", ", skipping nulls. */
    public static final com.google.common.base.Joiner JOINER_COMMA_WITH_SPACE = com.google.common.base.Joiner.on(", ").skipNulls();

    /** Matches the characters that break lines. */
    public static final com.google.common.base.CharMatcher LINE_BREAK_MATCHER = com.google.common.base.CharMatcher.anyOf("\n\r\u0085\u2028\u2029");

    /** Joins with " ", skipping nulls. */
    public static final com.google.common.base.Joiner JOINER_SPACE = com.google.common.base.Joiner.on(' ').skipNulls();

    /** Whether text, without its trailing white space, ends with suffix (ignoring case). */
    public static final boolean endsWithIgnoringTrailingWhitespaceIgnoreCase(final String text, final String suffix) {
        return text != null && StringUtils.endsWithIgnoreCase(text.stripTrailing(), suffix);
    }

    /** The index of the first character that is not white space, or -1 if there is none. */
    public static final int indexOfIgnoringLeadingWhitespace(final String text) {
        if (text == null) return -1;
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) return i;
        }
        return -1;
    }

    /** Case-insensitive order that accepts nulls (first). */
    public static final java.util.Comparator<String> SAFE_CASE_INSENSITIVE_ORDER =
        java.util.Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);

    public static final com.google.common.base.Joiner getNullSkippingJoiner(final String separator) {
        return com.google.common.base.Joiner.on(separator).skipNulls();
    }

    public static final com.google.common.base.Joiner getNullSkippingJoiner(final char separator) {
        return com.google.common.base.Joiner.on(separator).skipNulls();
    }

    public static final String join(final Iterable<?> values, final String separator) {
        return values == null ? "" : StringUtils.join(values, separator);
    }

    public static final String join(final Iterable<?> values, final char separator) {
        return values == null ? "" : StringUtils.join(values, separator);
    }

    public static final String join(final Iterator<?> values, final String separator) {
        return values == null ? "" : StringUtils.join(values, separator);
    }

    public static final String join(final Iterator<?> values, final char separator) {
        return values == null ? "" : StringUtils.join(values, separator);
    }

    public static final String join(final Object[] values, final String separator) {
        return values == null ? "" : StringUtils.join(values, separator);
    }

    public static final String join(final Object[] values, final char separator) {
        return values == null ? "" : StringUtils.join(values, separator);
    }

    public static final String join(final java.util.stream.Stream<?> values, final String separator) {
        return values == null ? "" : StringUtils.join(values.iterator(), separator);
    }

    public static final String join(final java.util.stream.Stream<?> values, final char separator) {
        return values == null ? "" : StringUtils.join(values.iterator(), separator);
    }

    public static final String findReplace(final String text, final String find, final String replacement) {
        return StringUtils.replace(text, find, replacement);
    }

    /** Removes every occurrence of each of the characters. */
    public static final String removeAll(final String text, final String chars) {
        return text == null ? null : com.google.common.base.CharMatcher.anyOf(chars).removeFrom(text);
    }

    public static final String remove(final String text, final char c) {
        return StringUtils.remove(text, c);
    }

    /** Removes white space; with includeNonBreaking, non-breaking and other Unicode spaces too. */
    public static final String removeWhitespace(final String text, final boolean includeNonBreaking) {
        if (text == null) return null;
        final StringBuilder sb = new StringBuilder(text.length());
        text.codePoints().filter(cp -> !isWhitespaceChar(cp, includeNonBreaking)).forEach(sb::appendCodePoint);
        return sb.toString();
    }

    /** Whether the code point is white space; with includeNonBreaking, also Unicode space separators such as U+00A0. */
    public static final boolean isWhitespaceChar(final int codePoint, final boolean includeNonBreaking) {
        return Character.isWhitespace(codePoint) || (includeNonBreaking && Character.isSpaceChar(codePoint));
    }

    /** Collapses runs of white space into one space, trimming the ends; with includeNonBreaking, Unicode spaces count too. */
    public static final String collapseAndNormalizeWhitespace(final String text, final boolean includeNonBreaking) {
        if (text == null) return null;
        final StringBuilder sb = new StringBuilder(text.length());
        boolean space = false;
        for (int i = 0; i < text.length(); ) {
            final int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (isWhitespaceChar(cp, includeNonBreaking)) {
                space = sb.length() > 0;
            } else {
                if (space) sb.append(' ');
                space = false;
                sb.appendCodePoint(cp);
            }
        }
        return sb.toString();
    }

    public static final boolean equalsIgnoreCaseAndWhitespace(final String a, final String b) {
        if (a == null || b == null) return a == b;
        return removeWhitespace(a, true).equalsIgnoreCase(removeWhitespace(b, true));
    }

    public static final boolean startsWith(final String text, final char c) {
        return text != null && !text.isEmpty() && text.charAt(0) == c;
    }

    public static final boolean endsWith(final String text, final char c) {
        return text != null && !text.isEmpty() && text.charAt(text.length() - 1) == c;
    }

    public static final boolean startsWithAny(final String text, final char... chars) {
        if (text == null || text.isEmpty()) return false;
        final char first = text.charAt(0);
        for (final char c : chars) {
            if (c == first) return true;
        }
        return false;
    }

    /** Whether text contains any of the characters at or after fromIndex. */
    public static final boolean containsAny(final String text, final CharSequence chars, final int fromIndex) {
        return indexOfAny(text, chars, fromIndex) >= 0;
    }

    /** The first index at or after fromIndex of any of the characters, or -1. */
    public static final int indexOfAny(final String text, final CharSequence chars, final int fromIndex) {
        if (text == null) return -1;
        for (int i = Math.max(0, fromIndex); i < text.length(); i++) {
            if (chars.toString().indexOf(text.charAt(i)) >= 0) return i;
        }
        return -1;
    }

    /** Returns value, throwing an IllegalArgumentException naming it if it is blank. */
    public static final String checkNotBlankX(final String value, final String name) {
        if (StringUtils.isBlank(value)) throw new IllegalArgumentException("The " + name + " must not be blank");
        return value;
    }

    /** Returns value trimmed, throwing an IllegalArgumentException naming it if it is blank. */
    public static final String trimNotBlankX(final String value, final String name) {
        return checkNotBlankX(value, name).trim();
    }

    public static final String getTrimmedSubstring(final String text, final int start) {
        return text.substring(start).trim();
    }

    public static final String getTrimmedSubstring(final String text, final int start, final int end) {
        return text.substring(start, end).trim();
    }

    /** The trimmed string of count characters of chars starting at offset. */
    public static final String getTrimmedString(final char[] chars, final int offset, final int count) {
        return new String(chars, offset, count).trim();
    }

    /** The trimmed, non-empty elements of a comma-separated list. */
    public static final List<String> getTrimmedNonEmptyListElements(final CharSequence list) {
        if (list == null) return java.util.Collections.emptyList();
        return com.google.common.base.Splitter.on(',').trimResults().omitEmptyStrings().splitToList(list);
    }

    /** The trimmed, non-empty parts of text separated by commas, semicolons or white space. */
    public static final java.util.stream.Stream<String> getTrimmedNonEmptyParts(final CharSequence text) {
        if (text == null) return java.util.stream.Stream.empty();
        return com.google.common.base.Splitter.on(com.google.common.base.CharMatcher.anyOf(",;").or(com.google.common.base.CharMatcher.whitespace()))
            .trimResults().omitEmptyStrings().splitToStream(text);
    }

    public static final Iterable<String> split(final CharSequence text, final com.google.common.base.Splitter splitter) {
        return text == null ? java.util.Collections.emptyList() : splitter.split(text);
    }

    public static final boolean isDoubleQuoted(final String text) {
        return isEnclosed(text, StandardTextEnclosureScheme.DOUBLE_QUOTATION_MARKS);
    }

    public static final boolean isSingleOrDoubleQuoted(final String text) {
        return isDoubleQuoted(text) || isEnclosed(text, StandardTextEnclosureScheme.SINGLE_QUOTATION_MARKS);
    }

    public static final boolean isEnclosed(final String text, final TextEnclosureScheme scheme) {
        return text != null && text.length() >= 2 && text.charAt(0) == scheme.start() && text.charAt(text.length() - 1) == scheme.end();
    }

    /** The text without its enclosing double quotes (unchanged if it is not double-quoted). */
    public static final String extractDoubleQuoted(final String text) {
        return isDoubleQuoted(text) ? text.substring(1, text.length() - 1) : text;
    }

    /** The text without its enclosing single or double quotes (unchanged if it is not quoted). */
    public static final String extractQuotation(final String text) {
        return isSingleOrDoubleQuoted(text) ? text.substring(1, text.length() - 1) : text;
    }

    /** Shortens text to at most max characters, cutting after a whole token (at a space or comma) and adding append. */
    public static final String truncateTokenized(final String text, final int max, final String append) {
        if (text == null || text.length() <= max) return text;
        int cut = max;
        while (cut > 0 && !Character.isWhitespace(text.charAt(cut)) && text.charAt(cut) != ',') cut--;
        if (cut == 0) cut = max;
        return StringUtils.stripEnd(text.substring(0, cut), " ,") + append;
    }

    public static final String getRandomAlphaNumericSequence(final int length) {
        return getRandomSequence(length, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789").toString();
    }

    /** A description of an object for log messages: its class and value. */
    public static final String debugObject(final Object o) {
        if (o == null) return "null";
        final String value = o.getClass().isArray() ? java.util.Arrays.deepToString(new Object[] { o }) : String.valueOf(o);
        return o.getClass().getName() + " [" + value + "]";
    }

    /** The smallest set of prefixes such that each string of values starts with one of them. */
    public static final java.util.Set<String> getPrefixSpanningSet(final java.util.Set<String> values) {
        final java.util.TreeSet<String> sorted = new java.util.TreeSet<>(values);
        final java.util.Set<String> result = new java.util.LinkedHashSet<>();
        String last = null;
        for (final String v : sorted) {
            if (last != null && v.startsWith(last)) continue;
            result.add(v);
            last = v;
        }
        return result;
    }

    /** The prefixes that values of a and values of b have in common: for each pair where one starts with the other, the longer. */
    public static final java.util.Set<String> getPrefixIntersection(final java.util.Set<String> a, final java.util.Set<String> b) {
        final java.util.Set<String> result = new java.util.LinkedHashSet<>();
        for (final String x : a) {
            for (final String y : b) {
                if (x.startsWith(y)) result.add(x);
                else if (y.startsWith(x)) result.add(y);
            }
        }
        return getPrefixSpanningSet(result);
    }

    /** The first index in the case-insensitively sorted list whose first code point matches (case-insensitively), or -1. */
    public static final int caseInsensitiveBinarySearchFirstCodePoint(final List<String> sorted, final int codePoint) {
        final int target = Character.toLowerCase(Character.toUpperCase(codePoint));
        int lo = 0;
        int hi = sorted.size() - 1;
        int found = -1;
        while (lo <= hi) {
            final int mid = (lo + hi) >>> 1;
            final String s = sorted.get(mid);
            final int cp = s.isEmpty() ? -1 : Character.toLowerCase(Character.toUpperCase(s.codePointAt(0)));
            if (cp < target) {
                lo = mid + 1;
            } else {
                if (cp == target) found = mid;
                hi = mid - 1;
            }
        }
        return found;
    }

    public static final java.util.function.Predicate<String> startsWithCodePointCaseInsensitiveCodePointMatcher(final int codePoint) {
        final int target = Character.toLowerCase(Character.toUpperCase(codePoint));
        return s -> s != null && !s.isEmpty() && Character.toLowerCase(Character.toUpperCase(s.codePointAt(0))) == target;
    }


    /**
     * Replaces each white-space character other than the plain space that text from other sources
     * carries (no-break spaces and the other Unicode space separators, tabs, line breaks) with a
     * plain space; null stays null.
     */
    public static final String normalizeAlternativeWhitespace(String s) {
        if (s == null) return null;
        StringBuilder ret = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            ret.append((c != ' ' && (Character.isWhitespace(c) || Character.isSpaceChar(c))) ? ' ' : c);
        }
        return ret.toString();
    }

    /** The object's toString(), or null for null. */
    public static final String toStringOrNull(final Object o) {
        return (o == null) ? null : o.toString();
    }
}
