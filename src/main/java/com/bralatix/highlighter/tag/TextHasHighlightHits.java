package com.bralatix.highlighter.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

public class TextHasHighlightHits extends HighlighterTag {
   /**
    * If the text has highlight hits, then the highlighted text is stored
    * under this name for later use by the in-scope clauses.
    */
   public static final String VAR_TEXT_HIGHLIGHTED =
      "text.highlighted";
   
   public static final String ATTR_NAME_TEXT = "text";
   
   public TextHasHighlightHits(Configuration config) {
      super(config);
   }

   protected HighlightRequest getHighlightRequest(Scope scope) {
      // A missing text attribute gives null, which makes the request invalid and the tag false.
      final String text = getAttributeValue(ATTR_NAME_TEXT, scope, null);

      return new HighlightRequest() {
         public boolean isValid() {
            return ( text != null );
         }
         
         public String getText() {
            // Only trimmed, not escaped, so the text is matched and stored exactly as given apart
            // from outer whitespace.
            return text.trim();
         }
         
         public String getHighlightedTextVariableName() {
            return VAR_TEXT_HIGHLIGHTED;
         }
      };
   }
}
