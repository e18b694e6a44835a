/*
 * Adapts a JpaItem to the parser's RawItem interface: the item id is read from the wrapped item,
 * and token lists are stored on it as a string.
 */
package core.traction.db.parser;

import core.traction.db.jpa.JpaEntry;
import core.traction.db.jpa.JpaItem;
import core.traction.journal.content.parser.RawItem;
import core.traction.journal.content.token.TokenList;

public final class DbRawItem implements RawItem {

	private final JpaItem wrapped;
	
	public DbRawItem(JpaItem wrapped) {
		this.wrapped = wrapped;
	}
	
	/**
	 * @return the wrapped value
	 */
	public final JpaItem getJpaItem() {
		return wrapped;
	}

	/*
	 * (non-Javadoc)
	 * @see core.traction.journal.content.parser.RawItem#getItemId()
	 */
	public final int getItemId() {
		return wrapped.getItemId();
	}

	/*
	 * (non-Javadoc)
	 * @see core.traction.journal.content.parser.RawItem#saveTokens(core.traction.journal.content.token.TokenList)
	 */
	public final void saveTokens(TokenList tokens) {
		// The tokens are serialized through JpaEntry.xml into one string, which replaces any
		// earlier token string on the item.
		String tokenString = JpaEntry.xml.save(tokens);
		wrapped.setTokenString(tokenString);
	}

}
