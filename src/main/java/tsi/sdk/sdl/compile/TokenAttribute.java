/*
 * Holds one token attribute: its name and the tokens that make up its value, where a null list
 * means the attribute was written without a value.
 */
package tsi.sdk.sdl.compile;

import java.util.ArrayList;

/**
 * Attribute for a {@link Token}
 *
 */
public class TokenAttribute {
    /**
     * The single value token is fixed text in text mode, so filtering keeps it untrimmed.
     */
    public static final TokenAttribute newFixed(String name, String value, Tokenizer.SourcePosition position) {
        TokenAttribute ret = new TokenAttribute();
        ret.name = name;
        ret.valueBlocks = new ArrayList<>();
        ret.valueBlocks.add(Token.newFixed(value, true, position));
        return ret;
    }
    public String name = null;
    public ArrayList<Token> valueBlocks = null;
    @Override
    public String toString() {
        return name + '=' + valueBlocks;
    }

    public String getSimpleValue() {
        String ret = null;
        if (valueBlocks != null && valueBlocks.size() > 0) {
            Token value = valueBlocks.get(0);
            ret = value.value;
        }
        return ret;
    }
}
