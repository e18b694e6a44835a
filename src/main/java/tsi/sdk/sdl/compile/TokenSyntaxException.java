/*
 * A syntax error that keeps the character range and source position it concerns, so its details
 * can show the offending text.
 */
package tsi.sdk.sdl.compile;

import com.bralatix.sdk.sdl.SDLException;

import java.io.IOException;

public final class TokenSyntaxException extends SDLException {
    private static final long serialVersionUID = -4376630203647455821L;
    private char[] chars;
    private int start;
    private int end;
    private Tokenizer.SourcePosition position;

    public TokenSyntaxException(String message, char[] chars, int start, int end, Tokenizer.SourcePosition position) {
        super(message);
        this.chars = chars;
        this.start = start;
        this.end = end;
        this.position = position;
    }
    /**
     * Prints the characters from start to end, then the position followed by a colon when one was
     * given.
     */
    @Override
    protected final void printTokenDetails(Appendable out) throws IOException {
        TokenizerUtil.printRange(out, chars, start, end);
        if (position!=null) {
            out.append(position.toString());
            out.append(":");
        }
    }
}
