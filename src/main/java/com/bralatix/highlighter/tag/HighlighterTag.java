/*
 * Decides, as a boolean scope tag, whether some text has hits for the user's highlighter regexes
 * and, when it does, stores a copy of the text with each hit wrapped in a background-colored span.
 * isTrue first filters on the current journal request's volume, then asks the subclass for a
 * HighlightRequest, then gets a PatternData built from the user preferences and cached in the
 * global scope, and finally lets HighlightData do the replacement. Each line of the regex
 * preference becomes one alternative of a single composite pattern. Any failed step makes isTrue
 * return false and leaves the output variable unset.
 */
package com.bralatix.highlighter.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.log.Debug;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Highlights one or more regexes found in some text.
 */
public abstract class HighlighterTag extends BooleanScopeTag {
   /**
    * If the pattern was already compiled, then it is cached in the
    * global scope as a PatternData object beneath this variable.
    */
   public static final String VAR_HIGHLIGHTER_CACHED_COMPOSITE_PATTERN =
      "__highlighter.cached.pattern";

   /** User property which defines the regexes to match and highlight. **/
   public static final String USER_PROP_NAME_HIGHLIGHTER_REGEXES =
      "highlighter_regexes";
   /** User property which defines the background color (HEX or name). **/
   public static final String USER_PROP_NAME_HIGHLIGHTER_BGCOLOR =
      "highlighter_bgcolor";

      
   public HighlighterTag(Configuration config) {
      super(config);
   }

   /**
    * Returns true only when the volume is allowed, the request and the pattern are both valid, and
    * at least one match was wrapped; the output variable is written only in that last case.
    */
   public boolean isTrue(Scope scope) {
      // Limit when we highlight:
      switch( scope.getCurrentJournalRequest().getVolume() ) {
         // Only volume codes 'c', 'n' and 'y' fall through to highlighting; any other code returns
         // false before preferences are read.
         case 'c':
         case 'n':
         case 'y':
            break;
         default:
            return false;
      }

      final HighlightRequest request = getHighlightRequest(scope);
      if ( ! request.isValid() ) {
         return false;
      }

      // After the first call this comes straight from the global cache, so preferences are not
      // read again while that global scope lives.
      final PatternData patternData = getCompositePattern(scope);
      if ( ! patternData.isValid() ) {
         return false;
      }

      final String requestText = request.getText();
      final HighlightData highlighted =
         patternData.getHighlightData(requestText);
      // No hit means the replaced text equals the input, and the scope variable is then left
      // untouched.
      if ( ! highlighted.hadHits() ) {
         return false;
      }

      // The subclass decides the variable name, so each tag type writes its own result variable.
      scope.setVariable(request.getHighlightedTextVariableName(),
                        highlighted.getHighlightedContent());
      return true;
   }
   
   /** Encapsulates the relevant params for a highlighting request. **/
   public interface HighlightRequest {
      boolean isValid();
      
      String getText();
      
      String getHighlightedTextVariableName();
   }
   
   /**
    * Subclasses supply the text and the output variable name; isTrue checks isValid before it
    * calls getText.
    */
   protected abstract HighlightRequest getHighlightRequest(Scope scope);

   /** Each valid pattern data holds a reference to its compiled pattern. */
   private interface PatternData {
      boolean isValid();
      
      HighlightData getHighlightData(String forString);
   }

   /**
    * Does the replacement eagerly in its constructor and records only the result and whether
    * anything changed.
    */
   private static final class HighlightData {
      
      public HighlightData(String forContent, Matcher matcher,
                           String before, String after) {
         // In a replacement string $0 stands for the whole match, so a hit "foo bar" becomes
         // before + "foo bar" + after.
         final String replFmt = before + "$0" + after;
         
         highlightedContent = matcher.replaceAll(replFmt);
         
         // Hits are found by comparing strings rather than counting matches; since the opening
         // span is never empty here, any match changes the result.
         highlightedDiffers = ( ! ( forContent.equals(highlightedContent) ) );
      }
      
      public boolean hadHits() {
         return highlightedDiffers;
      }
      
      public final String getHighlightedContent() {
         return highlightedContent;
      }
      
      private final String highlightedContent;
      private final boolean highlightedDiffers;
   }
   
   /**
    * Gets some pattern that represents ANY of the patterns found in
    * USER_PROP_NAME_HIGHLIGHTER_REGEXES. These are OR'd together into
    * one Pattern (ie, we build a regex for a regex-- this regex enumerates
    * the individual regexes in the prefs and matches hits in the
    * page content).
    * 
    * Also, the 'before' and 'after' strings used to highlight a match
    * are returned as well.
    */
   protected PatternData getCompositePattern(Scope scope) {
      // The cache holds whatever PatternData was built first, valid or invalid, so an invalid
      // result also stops later rebuilding.
      final PatternData cachedPatternData = (PatternData)
         scope.getGlobalVariable(VAR_HIGHLIGHTER_CACHED_COMPOSITE_PATTERN);

      // Reuse the cached pattern data, if any:
      if ( cachedPatternData != null ) {
         return cachedPatternData;
      }

      // Pull the pattern from the preferences:
      final GetProperty userProps =
         scope.getContext().getPersonal().getPreferences().getProperties();

      // A missing preference loads as an empty string, which getPatternData turns into invalid
      // pattern data.
      final String highlighterRegexSpecs =
         SimpleProperties.loadString(userProps, USER_PROP_NAME_HIGHLIGHTER_REGEXES, "").trim();
         
      // Defaults to #ff0; the value is not trimmed and is HTML-escaped only when it is placed in
      // the style attribute.
      final String highlightBackgroundColor =
         SimpleProperties.loadString(userProps, USER_PROP_NAME_HIGHLIGHTER_BGCOLOR, "#ff0");
      
      final String beforeMatch =
         getBackgroundColorSpanOpen(highlightBackgroundColor);
      final String afterMatch =
         getSpanClose();

      final PatternData patternData =
         getPatternData(highlighterRegexSpecs, beforeMatch, afterMatch);

      cachePatternData(scope, patternData);

      return patternData;
   }
   
   private static final String getBackgroundColorSpanOpen(String bgColorSpec) {
      // Example: "#ff0" gives <span style="background-color: #ff0;">.
      return "<span style=\"background-color: " + escapeHtml(bgColorSpec) + ";\">";
   }

   /**
    * Replaces &, <, > and the double quote with entities so a quote in the color stays inside the
    * attribute value; every other character passes unchanged, and an empty string returns empty.
    */
   private static String escapeHtml(String s) {
      final StringBuilder sb = new StringBuilder(s.length());
      for (int i = 0; i < s.length(); ++i) {
         final char c = s.charAt(i);
         switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }
   
   private static final String getSpanClose() {
      return "</span>";
   }
   
   /**
    * Joins the regex lines into one alternation group; an empty spec or a compile error yields
    * invalid data instead of throwing.
    */
   private static final PatternData getPatternData(
      String highlighterRegexSpecs, String beforeMatch, String afterMatch
     )
   {
      // The spec was trimmed by the caller, so a whitespace-only preference also ends here.
      if ( highlighterRegexSpecs.equals("") ) {
         return invalidPatternData("No patterns to match.");
      }

      // Analyze the pattern specs from user prefs:
      final String [] individualRegexSpecs =
         highlighterRegexSpecs.split("\\s*[\\n\\r]\\s*");

      // Now generate a pattern that combines all of those specs in one check:
      final StringBuilder compositePatternStr =
         new StringBuilder(highlighterRegexSpecs.length() +
                           individualRegexSpecs.length + 10);
      // The lines come from splitting on any line break together with its surrounding whitespace,
      // so each line is trimmed and blank lines or CRLF pairs act as one separator; the trimmed,
      // non-empty input makes element 0 exist and be non-empty.
      compositePatternStr.append('(');
      compositePatternStr.append(individualRegexSpecs[0]);

      final int len = individualRegexSpecs.length;
      // Example: lines foo\s+bar and baz[0-9]+ build (foo\s+bar|baz[0-9]+).
      for (int i=1; i < len; ++i) {
         compositePatternStr.append('|');
         compositePatternStr.append(individualRegexSpecs[i]);
      }
      compositePatternStr.append(')');
      Debug.sdltag.println("HighlighterTag: Using composite pattern spec: ", compositePatternStr);

      try {
         // A syntax error in any single line makes the whole composite fail to compile, so no line
         // is highlighted at all.
         final Pattern pattern = Pattern.compile(compositePatternStr.toString());

         return validPatternData(pattern, beforeMatch, afterMatch);
      }
      catch (Exception e) {
         return invalidPatternData(e);
      }
   }
   
   /**
    * Stored in the global scope so that later isTrue calls sharing that scope reuse it.
    */
   private static final void cachePatternData(Scope scope, PatternData cache) {
      scope.setGlobalVariable(VAR_HIGHLIGHTER_CACHED_COMPOSITE_PATTERN, cache);
   }
   
   // Invalid because there were no patterns to match:
   private static final PatternData invalidPatternData(String errorMessage) {
      if ( Debug.sdltag != null ) {
         Debug.sdltag.println(errorMessage);
      }
      
      return new InvalidPatternData(errorMessage);
   }
   
   // Invalid because of an exception:
   private static final PatternData invalidPatternData(Exception e) {
      if ( Debug.sdltag != null ) {
         e.printStackTrace(Debug.sdltag);
      }
      
      return new InvalidPatternData(e);
   }
   
   private static final PatternData
   validPatternData(Pattern pattern, String before, String after)
   {
      return new ValidPatternData(pattern, before, after);
   }
   
   private static final class ValidPatternData implements PatternData {
      public final boolean isValid() {
         return true;
      }

      /**
       * Creates a fresh Matcher per call, so one cached Pattern can serve many texts.
       */
      public final HighlightData getHighlightData(String forString) {
         return new HighlightData(forString,
                                  pattern.matcher(forString),
                                  beforeMatch,
                                  afterMatch);
      }


      private ValidPatternData(Pattern pattern, String before, String after)
      {
         this.pattern = pattern;
         beforeMatch = before;
         afterMatch = after;
      }

      private final Pattern pattern;
      private final String beforeMatch;
      private final String afterMatch;
   }

   /**
    * Returned for an empty spec or a compile failure; isTrue checks isValid first, so it never
    * asks this object for highlight data.
    */
   private static final class InvalidPatternData implements PatternData {
      public final boolean isValid() {
         return false;
      }
      
      public final HighlightData getHighlightData(String s) {
         // Shouldn't reach this:
         throw new UnsupportedOperationException();
      }
      

      private InvalidPatternData(String msg) {
         e = null;
         this.msg = msg;
      }
      
      private InvalidPatternData(Exception e) {
         this.e = e;
         this.msg = e.getMessage();
      }

      private final Exception e;
      private final String msg;
   }

   /**
    * Self-check: builds pattern data from two spec lines and prints whether highlighting the
    * sample text gives the expected spans.
    */
   public static final void main(String [] args) { //test
            final String specs = (
               "foo\\s+bar\n" +
               "baz[0-9]+\\s*qrs[3-5]*\n"
              );

            final String content = (
               "I love food and drink at a bar. " +
               "I don't care for foo bars, though. " +
               "Just food bars, like that new one baz1 qrs3, " +
               "or baz3qrA0 over on xyz street."
            );

            final Pattern pattern = Pattern.compile(
               "(foo\\s+bar|baz[0-9]+\\s*qrs[3-5]*)"
            );

            final String before = getBackgroundColorSpanOpen("#ff0");
            final String after = getSpanClose();

            final PatternData patternData =
               getPatternData(specs, before, after);

            boolean ok = patternData.isValid();
            System.err.println("Validity match: " +
                               (ok ? "ok" : "FAILED.") );

            final HighlightData highlighted =
               patternData.getHighlightData(content);

            // "baz3qrA0" stays unwrapped because "qrs" must follow the digits, and "food" stays
            // unwrapped because "foo" must be followed by whitespace.
            final String expectHighlighted = (
               "I love food and drink at a bar. " +
               "I don't care for " + before + "foo bar" + after + "s, " +
               "though. Just food bars, like that new one " +
               before + "baz1 qrs3" + after + ", " +
               "or baz3qrA0 over on xyz street."
            );

            ok = highlighted.getHighlightedContent().equals(expectHighlighted);
            System.err.println("Highlight match: " +
                               (ok ? "ok" : "FAILED") );
            if ( ! ok ) {
               System.err.println(expectHighlighted);
               System.err.println("vs.");
               System.err.println(highlighted.getHighlightedContent());
            }
   }
}
