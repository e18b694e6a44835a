/*
 * Highlights matches of user-configured regular expressions in a request's text and stores the
 * marked-up result in a scope variable, acting as a boolean tag that is true only when something
 * was highlighted. isTrue first filters on the journal request's volume and then asks the subclass
 * for a HighlightRequest. It next gets a PatternData, built from the user's regex and
 * background-color preferences and kept in a global scope variable so later calls reuse it. A
 * ValidPatternData wraps each match in a colored span and HTML-escapes all text, while an
 * InvalidPatternData stands in when no pattern could be built.
 */
package com.bralatix.highlighter.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Highlight a string of text using java.util.regex.Patterns defined in the
 * user's highlighter_regexes. If highlights occurred, then set the variable
 * named by the highlight request to the highlighted version of the text,
 * and output is accepted. Else, (no highlights hit,) no output is accepted.
 * <p/>
 * 
 */
public abstract class HighlighterTag extends BooleanScopeTag
{

  /**
   * Global scope key under which the built PatternData, valid or invalid, is stored by
   * cachePatternData and looked up by getCompositePattern.
   */
  public static final String VAR_HIGHLIGHTER_CACHED_COMPOSITE_PATTERN
    = "__highlighter.cached.pattern";

  /* User preference holding the newline-separated highlighter regexes. */
  public static final String USER_PROP_NAME_HIGHLIGHTER_REGEXES
    = "highlighter_regexes";

  /**
   * User preference holding the CSS background color for highlights; "#ff0" is used when it is
   * unset.
   */
  public static final String USER_PROP_NAME_HIGHLIGHTER_BGCOLOR
    = "highlighter_bgcolor";

  public HighlighterTag()
  {
  }

  public boolean isTrue(Scope scope)
  {
    // Only the volume codes 'c', 'n' and 'y' go on to highlighting; every other volume makes the
    // tag false before any preference is read.
    switch (scope.getCurrentJournalRequest().getVolume())
    {
    case 'c':
    case 'n':
    case 'y':
      break;
    default:
      return false;
    }

    HighlightRequest request = getHighlightRequest( scope );
    if ( !request.isValid() )
    {
      return false;
    }
    
    // Checked after the request so that an invalid request never triggers building or caching the
    // pattern.
    PatternData patternData = this.getCompositePattern( scope );
    if ( !patternData.isValid() )
    {
      return false;
    }

    String rtxt = request.getText();
    HighlightData highlighted = patternData.getHighlightData( rtxt );
    // The variable is set only when at least one match occurred, so on a false result it keeps
    // whatever value it had before.
    if ( highlighted.hadHits() )
    {
      scope.setVariable
        (
          request.getHighlightedTextVariableName()
          , highlighted.getHighlightedContent()
        );
      return true;
    }
    else
    {
      return false;
    }
  }
  
  
  /**
   * Subclasses decide where the text and the target variable name come from; the result must not
   * be null, since isValid is called on it directly.
   */
  protected abstract HighlightRequest getHighlightRequest( Scope scope );


  public interface HighlightRequest
  {
    public boolean isValid();
    public String getText();
    public String getHighlightedTextVariableName();
  }


  private static final class HighlightData
  {
    /**
     * Runs the matcher to the end, so each Matcher can serve one HighlightData only. For "a foo
     * bar" and a match on "foo bar", the result is "a " + before + "foo bar" + after. Matching
     * runs on the raw text and escaping happens afterwards, so the regexes must be written against
     * unescaped characters such as & rather than &amp;.
     */
    public HighlightData(String forContent, Matcher matcher, String before, String after)
    {
      final StringBuilder sb = new StringBuilder( forContent.length() + 16 );
      boolean hits = false;
      int last = 0;
      while ( matcher.find() )
      {
        sb.append( HighlighterTag.escapeHtml( forContent.substring( last, matcher.start() ) ) );
        sb.append( before );
        sb.append( HighlighterTag.escapeHtml( matcher.group() ) );
        sb.append( after );
        last = matcher.end();
        hits = true;
      }
      // Appends the tail after the last match, or the whole escaped text when nothing matched.
      sb.append( HighlighterTag.escapeHtml( forContent.substring( last ) ) );
      this.highlightedContent = sb.toString();
      this.highlightedDiffers = hits;
    }
    public boolean hadHits()
    {
      return this.highlightedDiffers;
    }
    public final String getHighlightedContent()
    {
      return this.highlightedContent;
    }
    private final String highlightedContent;
    private final boolean highlightedDiffers;
  }


  protected HighlighterTag.PatternData getCompositePattern( Scope scope )
  {
    // Any earlier result, including an invalid one, is returned as is, so preference changes are
    // not seen while this global variable persists.
    HighlighterTag.PatternData cachedInScope = (HighlighterTag.PatternData)scope.getGlobalVariable( HighlighterTag.VAR_HIGHLIGHTER_CACHED_COMPOSITE_PATTERN );
    if ( cachedInScope != null )
    {
      return cachedInScope;
    }

    GetProperty userProps = scope.getContext().getPersonal().getPreferences()
      .getProperties();

    // The regex preference is trimmed here so that leading or trailing blank lines do not become
    // empty alternatives; an empty preference yields an invalid PatternData.
    HighlighterTag.PatternData cacheAndUse = HighlighterTag.getPatternData(
      SimpleProperties.loadString( userProps, HighlighterTag.USER_PROP_NAME_HIGHLIGHTER_REGEXES, "" ).trim()
      , HighlighterTag.getBackgroundColorSpanOpen(
          SimpleProperties.loadString( userProps, HighlighterTag.USER_PROP_NAME_HIGHLIGHTER_BGCOLOR, "#ff0" )
        )
      , HighlighterTag.getSpanClose()
    );

    HighlighterTag.cachePatternData( scope, cacheAndUse );

    return cacheAndUse;
  }


  /**
   * @param bgColorSpec
   *   The background-color property value. Sensible values include 'red' or
   *   simply '#f00', or the more explicit '#ff0000'. No CSS validation takes
   *   place.
   */
  private static final String getBackgroundColorSpanOpen( String bgColorSpec )
  {
    // The color value passes through the same escaping as the content before it goes inside the
    // style attribute.
    return "<span style=\"background-color: " + escapeHtml( bgColorSpec ) + ";\">";
  }
  /**
   * Replaces &, <, > and " with their entities and copies every other character unchanged.
   */
  private static String escapeHtml( String s )
  {
    final StringBuilder sb = new StringBuilder( s.length() + 16 );
    for ( int i = 0; i < s.length(); i ++ )
    {
      char c = s.charAt( i );
      switch ( c )
      {
      case '&': sb.append( "&amp;" ); break;
      case '<': sb.append( "&lt;" ); break;
      case '>': sb.append( "&gt;" ); break;
      case '"': sb.append( "&quot;" ); break;
      default: sb.append( c );
      }
    }
    return sb.toString();
  }
  private static final String getSpanClose()
  {
    return "</span>";
  }


  private static final PatternData getPatternData
  (
    String highlighterRegexSpecs
    , String beforeMatch
    , String afterMatch
  )
  {
    //no patterns
    if ( highlighterRegexSpecs.equals( "" ) )
    {
      return invalidPatternData( "No patterns to match." );
    }

    //combine
    final String[] individualRegexSpecs = highlighterRegexSpecs.split( "\\s*[\\n\\r]\\s*" );
    // The split consumes a line break together with the whitespace around it, so "\r\n",
    // indentation and blank lines between entries all vanish. For example, "a\r\n  b" becomes
    // ["a", "b"], and the composite built below is "(a|b)".
    final StringBuilder compositePatternStr = new StringBuilder( highlighterRegexSpecs.length() + individualRegexSpecs.length + 10 );

    compositePatternStr.append( '(' );
    // Index 0 always exists because the caller trims the input and empty input returned above.
    compositePatternStr.append( individualRegexSpecs[ 0 ] );
    final int len = individualRegexSpecs.length;
    // Because the alternation is tried left to right, when two entries match at the same position,
    // the one listed first in the preference wins.
    for(int i = 1; i < len; i ++)
    {
      compositePatternStr.append( '|' );
      compositePatternStr.append( individualRegexSpecs[ i ] );
    }
    compositePatternStr.append( ')' );

    if ( Debug.sdltag != null )
    {
      Debug.sdltag.println( "HighlighterTag: Using composite pattern spec: ", compositePatternStr );
    }

    //compile
    try
    {
      Pattern pattern = Pattern.compile( compositePatternStr.toString() );
      return validPatternData( pattern, beforeMatch, afterMatch );
    }
    catch (Exception e)
    {
      // A syntax error in any single entry makes the whole composite fail, so no highlighting
      // happens until the preference is corrected.
      return invalidPatternData( e );
    }
  }


  /**
   * Stores the PatternData in a global scope variable rather than a local one, so every later tag
   * evaluation in that global scope reuses it.
   */
  private static final void cachePatternData(Scope scope, PatternData cache)
  {
    scope.setGlobalVariable
    (
      HighlighterTag.VAR_HIGHLIGHTER_CACHED_COMPOSITE_PATTERN
      , cache
    );
  }


  private static final PatternData invalidPatternData( String errorMessage )
  {
    if ( Debug.sdltag != null )
    {
      Debug.sdltag.println( errorMessage );
    }
    return new InvalidPatternData( errorMessage );
  }

  /**
   * The exception and its message are kept, though nothing reads them; only the debug stream shows
   * the stack trace.
   */
  private static final PatternData invalidPatternData( Exception e )
  {
    if ( Debug.sdltag != null )
    {
      e.printStackTrace( Debug.sdltag );
    }
    return new InvalidPatternData( e );
  }

  private static final PatternData validPatternData
  (
    Pattern pattern
    , String beforeMatch
    , String afterMatch
  )
  {
    return new ValidPatternData( pattern, beforeMatch, afterMatch );
  }


  /**
   * A compiled highlight pattern, or the reason none is available.
   */
  private static interface PatternData
  {
    public boolean isValid();
    public HighlightData getHighlightData( String forString );
  }
  private static final class ValidPatternData implements PatternData
  {
    private ValidPatternData
    (
      Pattern pattern
      , String beforeMatch
      , String afterMatch
    )
    {
      this.pattern = pattern;
      this.beforeMatch = beforeMatch;
      this.afterMatch = afterMatch;
    }

    public final boolean isValid()
    {
      return true;
    }

    /**
     * A new Matcher is created per call, so one ValidPatternData can serve many strings in turn.
     */
    public final HighlightData getHighlightData( String forString )
    {
      return new HighlightData
      (
        forString
        , this.pattern.matcher( forString )
        , this.beforeMatch
        , this.afterMatch
      );
    }

    private final Pattern pattern;
    private final String beforeMatch;
    private final String afterMatch;
  }
  private static final class InvalidPatternData implements PatternData
  {
    private InvalidPatternData( String msg )
    {
      this.e = null;
      this.msg = msg;
    }
    private InvalidPatternData( Exception e )
    {
      this.e = e;
      this.msg = e.getMessage();
    }
    public final boolean isValid()
    {
      return false;
    }

    /**
     * isTrue checks isValid before calling this, so the exception is not reached on that path.
     */
    public final HighlightData getHighlightData( String forString )
    {
      throw new UnsupportedOperationException();
    }

    @SuppressWarnings("unused")
    private final Exception e;
    @SuppressWarnings("unused")
    private final String msg;
  }


  public static final void main(String[] args)
  {
    // The trailing newline yields no extra empty alternative, because String.split drops trailing
    // empty strings.
    String specs = "foo\\s+bar\nbaz[0-9]+\\s*qrs[3-5]*\n";
    String content = "I love food and drink at a bar. I don't care for foo bars, though. Just food bars, like that new one baz1 qrs3, or baz3qrA0 over on xyz street.";
    @SuppressWarnings("unused")
    Pattern pattern = Pattern.compile( "(foo\\s+bar|baz[0-9]+\\s*qrs[3-5]*)" );

    final String before = HighlighterTag.getBackgroundColorSpanOpen( "#ff0" );
    final String after = HighlighterTag.getSpanClose();
    PatternData patternData = HighlighterTag.getPatternData( specs, before, after );
    boolean v = patternData.isValid();
    boolean ok = v;
    System.err.println( "Validity match: " + (ok ? "ok" : "FAILED.") );

    HighlightData highlighted = patternData.getHighlightData( content );
    // "food bars" stays plain because "foo\s+bar" needs whitespace right after "foo". "baz3qrA0"
    // fails at "qrA", so only two spans appear.
    String expectHighlighted = "I love food and drink at a bar. I don't care for "
      + before + "foo bar" + after
      + "s, though. Just food bars, like that new one "
      + before + "baz1 qrs3" + after
      + ", or baz3qrA0 over on xyz street.";
    ok = highlighted.getHighlightedContent().equals( expectHighlighted );
    System.err.println( "Highlight match: " + (ok ? "ok" : "FAILED") );
    if ( !ok )
    {
      System.err.println( expectHighlighted );
      System.err.println( "vs." );
      System.err.println( highlighted.getHighlightedContent() );
    }
  }

}
