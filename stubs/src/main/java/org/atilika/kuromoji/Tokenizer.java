// Stands in for org.atilika.kuromoji.Tokenizer (Kuromoji 0.7.x, only ever published in atilika's
// own repository), handing the work to com.atilika.kuromoji:kuromoji-ipadic:0.9.0 from Maven
// Central (com.atilika.kuromoji.ipadic.Tokenizer).
package org.atilika.kuromoji;

import java.util.ArrayList;
import java.util.List;

import com.atilika.kuromoji.TokenizerBase;

public class Tokenizer {

    /** The segmentation mode. */
    public enum Mode {
        NORMAL(TokenizerBase.Mode.NORMAL),
        SEARCH(TokenizerBase.Mode.SEARCH),
        EXTENDED(TokenizerBase.Mode.EXTENDED);

        private final TokenizerBase.Mode mode;

        private Mode(TokenizerBase.Mode mode) {
            this.mode = mode;
        }
    }

    /** Builds a tokenizer over the IPADIC dictionary. */
    public static class Builder {

        private Mode mode = Mode.NORMAL;

        public Builder mode(Mode mode) {
            this.mode = mode;
            return this;
        }

        public Tokenizer build() {
            return new Tokenizer(new com.atilika.kuromoji.ipadic.Tokenizer.Builder().mode(this.mode.mode).build());
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    private final com.atilika.kuromoji.ipadic.Tokenizer tokenizer;

    private Tokenizer(com.atilika.kuromoji.ipadic.Tokenizer tokenizer) {
        this.tokenizer = tokenizer;
    }

    /** Splits the text into tokens, in text order. */
    public List<Token> tokenize(String text) {
        final List<com.atilika.kuromoji.ipadic.Token> raw = this.tokenizer.tokenize(text);
        final List<Token> ret = new ArrayList<Token>(raw.size());
        for (com.atilika.kuromoji.ipadic.Token t : raw) {
            ret.add(new Token(t));
        }
        return ret;
    }
}
