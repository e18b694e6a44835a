/*
 * Parser error that carries the Token it was raised on, so the printed details include that
 * token's source range; a null token adds nothing.
 */
package tsi.sdk.sdl;

import com.bralatix.sdk.sdl.SDLException;

import java.io.IOException;

public final class GeneratorException
    extends
        SDLException
{
    private static final long serialVersionUID = -5823911398164613909L;

    public Token token;

    public GeneratorException(String message,
                              Token token)
    {
        super(message);
        this.token = token;
    }

    @Override
    protected final void printTokenDetails(Appendable out)
        throws IOException
    {
        if (token != null) token.printRange(out);
    }
}
