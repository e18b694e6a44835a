package com.bralatix.highlighter.tag;

import com.bralatix.sdk.sdl.Scope;

/**
 * Highlight matches of the user's highlighter patterns in the text
 * attribute. If highlights occurred, output body content and set the
 * variable $text.highlighted to the highlighted version of the text.
 * Else, (no highlights hit,) no output is accepted.
 * <p/>
 * 
 */
public class TextHasHighlightHits extends HighlighterTag
{

  public static final String VAR_TEXT_HIGHLIGHTED = "text.highlighted";
  public static final String ATTR_NAME_TEXT = "text";


  /**
   * Takes the text to highlight from the text attribute.
   */
  protected HighlightRequest getHighlightRequest( Scope scope )
  {
    // A missing text attribute gives null, which makes the request invalid so getText is never
    // called on it.
    final String text = TextHasHighlightHits.this.getAttributeValue
    (
      TextHasHighlightHits.ATTR_NAME_TEXT
      , scope
      , null
    );
    return new HighlightRequest()
    {
      public boolean isValid()
      {
        return text != null;
      }

      public String getText()
      {
        // Trimmed before matching, so leading or trailing whitespace is not in the highlighted
        // value.
        return text.trim();
      }

      public String getHighlightedTextVariableName()
      {
        return TextHasHighlightHits.VAR_TEXT_HIGHLIGHTED;
      }
    };
  }


}
