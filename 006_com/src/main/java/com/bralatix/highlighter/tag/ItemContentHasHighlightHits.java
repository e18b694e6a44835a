package com.bralatix.highlighter.tag;

import com.bralatix.sdk.Item;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.Transformer;

/**
 * Highlight matches of the user's highlighter patterns in the current item's
 * content. If highlights occurred, output body content and set the variable
 * $item.content.highlighted to the highlighted version of the content as
 * plain text. Else, (no highlights hit,) no output is accepted.
 * <p/>
 * 
 */
public class ItemContentHasHighlightHits extends HighlighterTag
{

  public static final String VAR_ITEM_CONTENT_HIGHLIGHTED = "item.content.highlighted";


  /**
   * Highlights the plain-text content of the current item.
   */
  protected HighlightRequest getHighlightRequest( Scope scope )
  {
    // The item is read once when the request is built; isValid guards the later getContent call
    // against a missing item.
    final Item curItem = scope.getCurrentItem();
    return new HighlightRequest()
      {
        public boolean isValid()
        {
          return curItem != null;
        }

        public String getText()
        {
          // Content is converted from HTML to plain text before matching, so patterns never match
          // markup and the highlighted result is plain text with spans added.
          return Transformer.htmlToPlainText()
            .transform( curItem.getContent().trim() )
            .trim();
        }

        public String getHighlightedTextVariableName()
        {
          return ItemContentHasHighlightHits.VAR_ITEM_CONTENT_HIGHLIGHTED;
        }
      };
  }


}
