// Stands in for org.atilika.kuromoji.Token (Kuromoji 0.7.x, only ever published in atilika's own
// repository), wrapping a token of com.atilika.kuromoji:kuromoji-ipadic:0.9.0.
package org.atilika.kuromoji;

public class Token {

    private final com.atilika.kuromoji.ipadic.Token token;

    Token(com.atilika.kuromoji.ipadic.Token token) {
        this.token = token;
    }

    /** The token's text as it stands in the input. */
    public String getSurfaceForm() {
        return this.token.getSurface();
    }

    @Override
    public String toString() {
        return this.token.getSurface();
    }
}
