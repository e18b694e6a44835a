/*
 * Writes an image token as plain text: link URL, label, image source URL and alt text, separated
 * by single spaces.
 */
package tsi.sdk.token;

import com.bralatix.sdk.token.ImageToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;

import java.io.PrintWriter;

public class ImageLinkForFulltext extends TokenRenderer {

    @Override
    public void render(Token token, TokenContext tok, PrintWriter out) {

        // The cast means only image tokens are supported; any other token raises
        // ClassCastException.
        ImageToken image = (ImageToken) token;
        
        // traction link, label, src, alt
        
        out.print( image.getLinkURL(tok) ) ;
        out.print( ' ') ;
        out.print( image.getLabel() ) ;
        out.print( ' ') ;
        out.print( image.getTarget(tok).getUrl() ) ;
        out.print( ' ') ;
        out.print( image.getAlt() ) ;
    }
    
    /**
     * Never reported empty, even when every printed value is blank.
     */
    @Override
    public boolean isEmpty(Token token, TokenContext tok) {
        return false;
    }

}
