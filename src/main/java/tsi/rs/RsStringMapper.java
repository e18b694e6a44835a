package tsi.rs;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.util.StringEscapeUtil;

import core.traction.Engine;

import java.io.IOException;
import java.util.regex.Pattern;

public abstract class RsStringMapper {
   // Patterns that can be used to extract project ids from URLs.
   public static final Pattern PATH_PROJECT_WEBDAV_SHARE = Pattern.compile("(/db/share/)([^/]+)(/.*)?");
   public static final Pattern PATH_PROJECT_FILE_SYSTEM_SHARE = Pattern.compile("(/share/)([^/]+)(/.*)?");
   public static final Pattern PATH_PROJECT_ATTACHMENTS = Pattern.compile("(/db/attachments/)([^/]+)(/.*)?");

   /**
    * Type of token that this RsStringMap represents.
    */
   public static enum TokenType {
      PROJECT('p'),
      LABEL('l'),
      WEBDAV_SHARE_PATH('w'),
      FILE_SYSTEM_SHARE_PATH('f'),
      ATTACHMENTS_PATH('a');

      public final char prefix;

      private TokenType(char prefix) {
         this.prefix = prefix;
      }

      /**
       * Linear lookup by prefix character. Returns null for an unknown prefix, and callers treat
       * that as "not a generic token".
       */
      public static TokenType get(char prefix) {
         for (TokenType type : values()) {
            if (type.prefix == prefix) {
               return type;
            }
         }
         return null;
      }
   };

   /**
    * Get a generic token.
    *
    * @param key The generic identifier.
    * @param type The type of generic identifier.
    *
    * @return The generic token that corresponds to the string.
    */
   public static final String getDefaultGenericToken(String key, TokenType type) {
      // For example, key "Alpha" with PROJECT gives "{p:Alpha}".
      return "{" + type.prefix + ":" + key + "}";
   }

   /**
    * Returns true when the character at position +i+ is escaped.
    */
   private static final boolean isEscaped(String exp, int i) {
      // Counts the run of backslashes just before i. An odd count means the character is escaped.
      // For example, in "a\\\\{" (two backslashes) the brace is not escaped, and with three it is.
      int count = 0;

      while (i-- > 0) {
         if (exp.charAt(i) != '\\') {
            break;
         }

         ++count;
      }

      return (count & 1) == 1;
   }

   /**
    * Get a generic token for the given key and type.
    *
    * @param key The generic identifier.
    * @param type The type of generic identifier.
    * @return The generic token that corresponds to the key.
    */
   public String getGenericToken(String key, TokenType type) {
      return getDefaultGenericToken(key, type);
   }

   /**
    * Get a generic token that represents the given label.
    *
    * @param label The label to query.
    * @return The generic identifier that corresponds to this object.
    */
   public abstract String getGenericLabel(RsProjectTypeValue label);

   /**
    * Get a generic token that represents the named project.
    *
    * @param projectName The name of the project to query.
    * @return The generic identifier that corresponds to this object.
    */
   public String getGenericProject(String projectName) {
      return getGenericProject(Engine.atoms.getProject(projectName));
   }

   /**
    * Get a generic token that represents the given project.
    *
    * @param project The project whose name is queried.
    * @return The generic identifier that corresponds to this object.
    */
   public abstract String getGenericProject(Project project);

   /**
    * Get the generic token for a URL string.
    *
    * @param url The URL string to generify.
    * @return The generic identifier that corresponds to this object.
    */
   public abstract String getGenericUrl(String url);

   /**
    * Get a generic token that represents the given project resource URL.
    *
    * @param project The project.
    * @param type The type of URL.
    * @param path The path of the resource within the project.
    * @return The generic identifier that corresponds to this object.
    */
   public abstract String getGenericProjectUrl(Project project, TokenType type, String path);

   /**
    * Get the specific string that the given identifier represents.
    *
    * @param key The generic unique key to look up.
    * @param type The type of token that is stored.
    * @return The string that the key represents.
    */
   public abstract String getSpecificString(String key, TokenType type);

   /**
    * Get the specific string that the given identifier represents.
    *
    * @param token The generic token to look up.
    * @return The string that the key represents, or the token itself if it
    * is not a recognized generic token.
    * #see getSpecificString(String, TokenType).
    */
   public String getSpecificString(String token) {
      String ret = token;

      // A token must look like "{x:...}" with at least one character of key, so length must be
      // more than 3. "{p:}" is passed through unchanged.
      if (token.length() > 3
         && token.charAt(0) == '{' && token.charAt(2) == ':'
         && token.charAt(token.length() - 1) == '}') {
         char prefix = token.charAt(1);

         TokenType type = TokenType.get(prefix);

         if (type != null) {
            // Passing null here makes getSpecificExpression return null and
            // printSpecificExpression return false.
            ret = getSpecificString(token.substring(3, token.length() - 1), type);
         }
      }

      return ret;
   }

   /**
    * Special characters used in specific expressions
    */
   public static final String SPECIFIC_EXPRESSION_SPECIAL_CHARS = "{}";

   /**
    * Turn a generic expression into a specific one.
    *
    * @param exp The generic expression.  Expressions can contain
    * a combination of characters and tokens, such as:
    * "blah {p:projectName} foo}"
    * Any tokens in the expression that are enclosed by curly brackets,
    * { and }, are replaced with specific strings.  The curly brackets can be escaped
    * by a backslash to prevent causing a replacement.
    *
    * @return A specific expression that matches the generic one.  If a token
    * cannot be mapped, this method will return null.
    */
   public String getSpecificExpression(String exp) {
      if (exp == null) {
         return null;
      }

      // open holds the last unescaped '{' seen, so "{a{p:x}" treats only "{p:x}" as the token. A
      // '}' with no open '{' is kept as plain text.
      int open = -1;
      int start = 0;
      StringBuilder ret = null;

      for (int i = 0; i < exp.length(); ++i) {
         if (exp.charAt(i) == '{'
            && !isEscaped(exp, i)) {
            open = i;
         } else if (open >= 0 && exp.charAt(i) == '}'
            && !isEscaped(exp, i)) {
            if (ret == null) {
               ret = new StringBuilder();
            }

            // The literal text between tokens is unescaped, but token text is not, so an escaped
            // brace inside a token key reaches getSpecificString as written.
            ret.append(unescapeText(exp.substring(start, open)));

            String specStr = getSpecificString(exp.substring(open, i + 1));

            // One unmappable token makes the whole expression null, not partly expanded.
            if (specStr == null) {
               return null;
            }

            ret.append(specStr);
            open = -1;
            start = i + 1;
         }
      }

      if (ret != null && (start >= 0 && start < exp.length())) {
         ret.append(unescapeText(exp.substring(start)));
      }

      // With no tokens the whole expression is still unescaped, so "\\{x\\}" becomes "{x}".
      return (ret != null) ? ret.toString() : unescapeText(exp);
   }

   /**
    * Print a generic expression as a specific one.
    *
    * @param exp The generic expression.  Expressions can contain
    * a combination of characters and tokens, such as:
    * "blah {p:projectName} foo}"
    * Any tokens in the expression that are enclosed by curly brackets,
    * { and }, are replaced with specific strings.  The curly brackets can be escaped
    * by a backslash to prevent causing a replacement.
    *
    * @return ++true++, if the method was able to return all values for generic names.
    * ++false++ if the map was unable to return a value.  In this case,
    * the method only gets as far as it could before bailing out.
    * {@link #getSpecificExpression(java.lang.String) getSpecificExpression}.
    */
   public boolean printSpecificExpression(Appendable out, String exp)
      throws IOException {
      if (exp == null) {
         return true;
      }

      int open = -1;
      int start = 0;
      boolean wrote = false;

      for (int i = 0; i < exp.length(); ++i) {
         if (exp.charAt(i) == '{'
            && !isEscaped(exp, i)) {
            open = i;
         } else if (open >= 0 && exp.charAt(i) == '}'
            && !isEscaped(exp, i)) {
            // wrote is set before the lookup. A failing first token still means text was already
            // sent to out.
            wrote = true;

            out.append(unescapeText(exp.substring(start, open)));

            String specStr = getSpecificString(exp.substring(open, i + 1));

            if (specStr == null) {
               return false;
            }

            out.append(specStr);
            open = -1;
            start = i + 1;
         }
      }

      if (wrote) {
         if (start >= 0 && start < exp.length()) {
            StringEscapeUtil.unescapeMultipleCharacters(out,
               exp.substring(start), SPECIFIC_EXPRESSION_SPECIAL_CHARS);
         }
      } else {
         // As in getSpecificExpression, a token-free expression is still unescaped.
         out.append(unescapeText(exp));
      }

      return true;
   }

   /**
    * Get the specific URL for a generic URL by replacing the first
    * generic token in it.  The URL is returned unchanged if it contains
    * no token.
    *
    * @param url The generic URL.
    * @return The specific URL.
    * #see getSpecificString(String).
    */
   public String getSpecificUrl(String url) {
      // Only the first "{...}" is replaced, and it is not checked for escapes. getSpecificString
      // returns any non-token braces unchanged.
      int open = url.indexOf('{');

      if (open == -1) {
         return url;
      }

      int close = url.indexOf('}', open);

      if (close == -1) {
         return url;
      }

      StringBuilder ret = new StringBuilder();

      if (open != 0) {
         ret.append(url, 0, open);
      }

      // A null result from getSpecificString is appended as the text "null".
      ret.append(getSpecificString(url.substring(open, close + 1)));

      if (close != url.length() - 1) {
         ret.append(url.substring(close + 1));
      }

      return ret.toString();
   }

   /**
    * Escape user-text that might have illegal characters, such as
    * generic or specific expressions, i.e. { and }.
    *
    * @param input The unescaped text.
    * @return The escaped text.
    */
   public String escapeText(String input) {
      return StringEscapeUtil.escapeMultipleCharacters(input,
         SPECIFIC_EXPRESSION_SPECIAL_CHARS);
   }

   /**
    * Unescape user-text that might have illegal characters, such as
    * generic or specific expressions, i.e. { and }.
    *
    * @param input The escaped text.
    * @return The unescaped text.
    */
   public String unescapeText(String input) {
      return StringEscapeUtil.unescapeMultipleCharacters(input,
         SPECIFIC_EXPRESSION_SPECIAL_CHARS);
   }
}
