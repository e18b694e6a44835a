/*
 * Base for typed iterators that keep a journal info and a journal request fixed from construction
 * on; subclasses reach the atom factory and meta through accessors that delegate to that journal
 * info.
 */
package tsi.sdk;

import com.bralatix.sdk.iter.GenericTractionIterator;

import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbAtomFactory;
import tsi.journal.TsiDbMeta;

public abstract class AbstractTsiDbObjectIterator<E> extends GenericTractionIterator<E> {

	protected final TsiDbJournalInfo journalInfo;
	protected final JournalRequest_ jreq;

	protected AbstractTsiDbObjectIterator(final TsiDbJournalInfo journalInfo, final JournalRequest_ jreq) {
		this.journalInfo = journalInfo;
		this.jreq = jreq;
	}

  /**
   * Nothing is cached here; each call asks the journal info again.
   */
  protected final TsiDbAtomFactory atoms() {
    return journalInfo.atoms();
  }

	protected final TsiDbMeta meta() {
		return journalInfo.meta();
	}
}
