package tsi.sdk.gwt.sdl;

import com.bralatix.sdk.util.JavaUtil;
import com.bralatix.sdk.util.StringWriteUtil;

import org.apache.commons.lang3.StringUtils;

public final class GwtJavaUtil {

  private GwtJavaUtil() {}
  
  public static final char INVALID_IDENTIFIER_CHAR_REPLACEMENT = '_';
  
  /**
   * Escapes the text for use inside a generated Java string literal. Quotation marks
   * next to a '+' are left unescaped, so that concatenations inserted into the text
   * still work in the generated code.
   */
  public static String getGwtJavaJavascriptLiteral(CharSequence text) {
    if (text == null) {
      return null;
    } else if (text.isEmpty()) {
      return "";
    } else {
      final int sz = text.length();
      StringBuilder result = null;
      for (int i = 0; i < sz; i++) {
        char c = text.charAt(i);
        JavaUtil.CharacterRequiringEscaping literal = JavaUtil.CharacterRequiringEscaping.get(c);
        // A quotation mark next to '+' ends or restarts the literal, so an inserted segment such
        // as "+i18n.core.key()+" stays live code.
        if (literal != null && literal.isQuotationMark() && isPreviousOrNextPlus(text, i)) {
          // a quotation mark needs to be escaped, but not if it's next to a '+'
          literal = null;
        }
        if (literal == null) {
          if (result != null) {
            // if already started our escaped result,
            // then we just add the current character
            result.append(c);
          }
        } else {
          // if we haven't started our result yet then do so
          // and copy over all the characters up to this point
          if (result == null) {
            // allocate extra space, just in case, so we don't
            // have to reallocate as often
            result = new StringBuilder(sz + 20);
            // just initialize substring of input that we haven't written out
            result.append(text, 0, i);
          }
          // add the literal to the output
          result.append(literal.getEscapeSequence());
        }
      }
      // we have to return a string if we were passed a string
      // so if we didn't need to escape anything, just return
      // the original thing we were passed
      if (result == null)
        return text.toString();
      else
        return result.toString();
    }
  }
  
  /**
   * If the key isn't a valid Java identifier, each of the offending characters is replaced with
   * {@link GwtJavaUtil#INVALID_IDENTIFIER_CHAR_REPLACEMENT}. This isn't perfect, as different
   * keys may end up with the same identifier.
   */
  public static final String getValidGwtJavaIdentifier(String key) {
    if (StringUtils.isEmpty(key)) {
      // An empty or null key becomes "_" so the result is always a usable identifier.
      return String.valueOf(GwtJavaUtil.INVALID_IDENTIFIER_CHAR_REPLACEMENT);
    } else {
      // nice optimization for strings with only a single character (will be a very common short case)
      int[] codePoints = key.codePoints().toArray();
      // For example, "a" is returned as is, while "1" or "-" becomes "_".
      if (codePoints.length == 1) {
        if (isValidIdentifierCharacter(true, codePoints[0])) {
          // the key is all valid characters so just return it
          return key;
        } else {
          // it isn't, so replace with single char replacement
          return String.valueOf(GwtJavaUtil.INVALID_IDENTIFIER_CHAR_REPLACEMENT);
        }
      } else {
        StringBuilder buff = null;
        int i = 0;
        for (int codePoint : codePoints) {
          // Only the first code point is checked with the identifier-start rule, so "1a" becomes
          // "_a".
          if (isValidIdentifierCharacter(i == 0, codePoint)) {
            // if it's a valid char and we've already begun building our
            // key then add this too, otherwise we ignore it as we haven't yet
            // had to modify the string... no point in making a copy
            if (buff != null) {
              // add the character
              buff.appendCodePoint(codePoint);
            }
          } else {
            // it's not a valid char, so maybe replace and lazily build up a buffer
            if (buff == null) {
              // this is the first time we've had a problem -- allocate enough space
              // based on the initial key so it's larger than the original
              buff = new StringBuilder(key.length() * 2);
              // add all the characters up to this point, wherever they started from
              StringWriteUtil.appendCodePoints(buff, codePoints, 0, i);
            }
            // Each invalid code point becomes one "_", so "my-key.x" becomes "my_key_x".
            buff.append(GwtJavaUtil.INVALID_IDENTIFIER_CHAR_REPLACEMENT);
          }
          // onto the next
          i++;
        }
        if (buff == null) {
          // if the buff is null, then we can just return the original input as we didn't touch anything
          return key;
        } else {
          // we return the buff as a string
          return buff.toString();
        }
      }
    }
  }
  
  /**
   * For use with {@link #getGwtJavaJavascriptLiteral}, returns true if the character prior to index
   * or the one after it is a '+'
   */
  private static final boolean isPreviousOrNextPlus(CharSequence text, int index) {
    if (index > 0 && text.charAt(index-1) == '+') {
      return true;
    } else if (index < text.length() - 1 && text.charAt(index+1) == '+') {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * @param first if the character to validate is the first in the key, in which case it cannot be a number
   * @param codePoint - the character being checked
   * @return if the character is valid... deferring to {@link Character#isJavaIdentifierStart(int)},
   * {@link Character#isJavaIdentifierPart(int)}
   */
  private static final boolean isValidIdentifierCharacter(boolean first, int codePoint) {
    if (first) {
      // Java identifier rules decide which characters are allowed.
      return Character.isJavaIdentifierStart(codePoint);
    } else {
      return Character.isJavaIdentifierPart(codePoint);
    }
  }
}
