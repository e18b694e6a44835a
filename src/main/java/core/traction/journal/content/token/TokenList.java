package core.traction.journal.content.token;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The tokens of one item, in order; this is the form in which an item's tokens are stored (as XML).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class TokenList {

    public ArrayList<Token> tokens;

    public TokenList() {
        this.tokens = new ArrayList<Token>();
    }

    /**
     * Keeps a copy of the given tokens.
     */
    public TokenList(List<? extends Token> tokens) {
        this.tokens = new ArrayList<Token>(tokens);
    }

    /**
     * The stored list itself, not a copy.
     */
    public ArrayList<Token> getTokens() {
        return tokens;
    }

    @Override
    public String toString() {
        return "TokenList:" + tokens;
    }
}
