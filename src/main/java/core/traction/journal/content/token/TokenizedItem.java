package core.traction.journal.content.token;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * One item of an entry as the tokenizer made it: the item id and the item's tokens. An item id
 * below 0 means that the item gets the next free id when it is parsed into an entry.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class TokenizedItem {

    private int itemId = -1;

    private TokenList tokenList = new TokenList();

    public TokenizedItem() {
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public TokenList getTokenList() {
        return tokenList;
    }

    /**
     * The item's token list itself, so tokens added to it belong to the item.
     */
    public ArrayList<Token> getTokens() {
        return tokenList.getTokens();
    }

    public void addToken(Token token) {
        tokenList.getTokens().add(token);
    }

    public void addStatusChangeTokens(List<? extends Token> tokens) {
        tokenList.getTokens().addAll(tokens);
    }

    @Override
    public String toString() {
        return "TokenizedItem:" + itemId + ":" + tokenList;
    }
}
