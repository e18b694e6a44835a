/*
 * An item that a Parser builds, which stores its processed token list.
 */
package core.traction.journal.content.parser;

import core.traction.journal.content.token.TokenList;

public interface RawItem {
    public int getItemId ();

    public void saveTokens (TokenList tokens);
}
