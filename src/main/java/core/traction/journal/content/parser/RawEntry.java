/*
 * Entry state that a Parser reads and updates: the next free item id, plus any operation tokens.
 */
package core.traction.journal.content.parser;

import core.traction.journal.content.token.Token;

public interface RawEntry {
    public int getNextItemId ();

    public void setNextItemId (int itemId);

    public void addOperationToken (Token token);
}
