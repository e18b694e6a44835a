/*
 * Applies the highlighter to the current item's content: the request is valid only when the scope
 * has a current item, and the text is the content reduced to plain text, trimmed and HTML-escaped,
 * with any hits stored under VAR_ITEM_CONTENT_HIGHLIGHTED.
 */
package com.bralatix.highlighter.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.Transformer;

public class ItemContentHasHighlightHits extends HighlighterTag {
   /**
    * If the item content has highlight hits, then the highlighted content
    * is stored under this name for later use by the in-scope clauses.
    */
   public static final String VAR_ITEM_CONTENT_HIGHLIGHTED =
      "item.content.highlighted";
   
   public ItemContentHasHighlightHits(Configuration config) {
      super(config);
   }

   protected HighlightRequest getHighlightRequest(Scope scope) {
      final Item curItem = scope.getCurrentItem();

      return new HighlightRequest() {
         // isTrue calls getText only after this check passes, so curItem is non-null there.
         public boolean isValid() {
            return ( curItem != null );
         }
         
         public String getText() {
            // Escaping happens before matching, so the user's regexes run against entity text such
            // as &amp; and the inserted spans are the only tags in the result.
            return escapeHtml(Transformer.htmlToTextOnly().transform(curItem.getContent().trim()).trim());
         }
         
         public String getHighlightedTextVariableName() {
            return VAR_ITEM_CONTENT_HIGHLIGHTED;
         }
      };
   }

   /**
    * Same entity mapping as the private helper in HighlighterTag, which subclasses cannot call.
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
}
