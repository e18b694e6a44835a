/*
 * Reports an SDL generation error tied to the Token that caused it; the token's range is added to
 * the printed error details.
 */
package tsi.sdk.sdl.compile;

import com.bralatix.sdk.sdl.SDLException;

import java.io.IOException;

/**
 * Generator Exception. Generally refers to a Token that created the error.
 *
 */
public final class GeneratorException extends SDLException {
    private static final long serialVersionUID = -5823911398164613909L;

    public Token token;

    public GeneratorException(final String name, final Token token) { 
    	super (name); 
    	this.token = token; 
    }
    
    @Override
    protected final void printTokenDetails(final Appendable out) throws IOException {
        // A null token prints no range.
        if (token != null) token.printRange(out);
    }

}
