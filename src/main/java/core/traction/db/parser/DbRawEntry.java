/*
 * Adapts a JpaEntry to the parser's RawEntry interface by forwarding each call to the wrapped
 * entry, so parsing writes item numbering and operation tokens straight onto that entry;
 * DbEntryRecordProcessor.setItems wraps its candidate entry this way before parsing.
 */
package core.traction.db.parser;

import core.traction.db.jpa.JpaEntry;
import core.traction.journal.content.parser.RawEntry;
import core.traction.journal.content.token.Token;

public class DbRawEntry implements RawEntry {

	/**
	 * Never reassigned, so every call reads and changes this one entry.
	 */
	private final JpaEntry wrapped;
	
	public DbRawEntry(JpaEntry wrapped) {
		this.wrapped = wrapped;
	}
	
	/**
	 * @return the wrapped value
	 */
	public final JpaEntry getJpaEntry() {
		return wrapped;
	}

	/*
	 * (non-Javadoc)
	 * @see core.traction.journal.content.parser.RawEntry#getNextItemId()
	 */
	public final int getNextItemId() {
		return wrapped.getNextItemId();
	}

	/*
	 * (non-Javadoc)
	 * @see core.traction.journal.content.parser.RawEntry#setNextItemId(int)
	 */
	public final void setNextItemId(int nextItemId) {
		wrapped.setNextItemId(nextItemId);
	}

	/*
	 * (non-Javadoc)
	 * @see core.traction.journal.content.parser.RawEntry#addOperationToken(core.traction.journal.content.token.Token)
	 */
	public final void addOperationToken(Token token) {
		wrapped.addOperationToken(token);
	}

}
