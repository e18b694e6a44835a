package com.bralatix.highlighter.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.TextToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Renders text tokens so as to add highlighter capabilities to the text
 * token.
 */
public class TextWithHighlighting extends SDLTokenRenderer {
   /**
    * A TextToken normally outputs its own text. Here, the output is
    * in some scope var so that the HTML can be optionally modified.
    */
   public static final String VAR_TOKEN_TEXT = "token.text";

   public TextWithHighlighting(Configuration config) {
      super(config);
   }
   
   /**
    * The text goes into a scope variable instead of straight to output, so a highlighter tag can
    * read it and store a changed copy; null becomes "" so readers never see null.
    */
   public boolean modifyScope(Token token, TokenContext context, Scope scope) {
      final TextToken textToken = (TextToken) token;
      
      String text = textToken.getText();
      if ( text == null ) {
         text = "";
      }

      scope.setVariable(VAR_TOKEN_TEXT, text);
      return true;
   }

   /**
    * Whitespace-only or null text counts as empty, matching the trimming done by the highlighter
    * requests.
    */
   public boolean isEmpty(Token token, TokenContext context) {
      final TextToken textToken = (TextToken) token;
      
      final String text = textToken.getText();
      
      return ( text == null || text.trim().length() == 0 );
   }


   public void renderWithNoContext(Token token, TokenContext context,
                                   PrintWriter out)
   throws IOException
   {
      final TextToken textToken = (TextToken) token;
      // Prints the raw text; a null text is printed by PrintWriter as "null", unlike modifyScope
      // which turns null into "".
      out.print(textToken.getText());
   }
}
