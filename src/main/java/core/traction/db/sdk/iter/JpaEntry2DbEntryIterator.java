/*
 * Turns a JpaEntryIterator into an EntryIterator of DbEntry objects by passing each JPA entry,
 * with the journal request, through a converter. Entries the converter maps to null are skipped.
 * One converted entry is held ahead so hasNext is a null test, and reset rewinds the source before
 * refilling that slot. Size and emptiness come from the source, so they also count entries that
 * conversion would drop.
 */
package core.traction.db.sdk.iter;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.GenericTractionIterator;

import core.traction.db.jpa.JpaEntry;
import core.traction.db.sdk.DbEntry;
import core.traction.db.sdk.JpaEntry2DbEntry;

import tsi.sdk.JournalRequest_;

public final class JpaEntry2DbEntryIterator extends GenericTractionIterator<Entry> implements EntryIterator {

    public static final JpaEntry2DbEntryIterator getInitializedIterator(final JpaEntryIterator jpaEntries, final JpaEntry2DbEntry converter, final JournalRequest_ jreq) {
        final JpaEntry2DbEntryIterator ret = new JpaEntry2DbEntryIterator(jpaEntries,converter,jreq);
        ret.reset();
        return ret;
    }

    private final JpaEntryIterator jpaEntries;
    private final JournalRequest_ jreq;
    private final JpaEntry2DbEntry converter;
    private DbEntry nextDbEntry;

    private JpaEntry2DbEntryIterator(final JpaEntryIterator jpaEntries, final JpaEntry2DbEntry converter, final JournalRequest_ jreq) {
        this.jpaEntries = jpaEntries;
        this.converter = converter;
        this.jreq = jreq;
    }

    @Override
    public final Entry next() {
        final DbEntry ret = nextDbEntry;
        nextDbEntry = findNextEntry();
        return ret;
    }

    /**
     * Keeps pulling from the source past null conversions and returns null only when the source
     * runs out.
     */
    private final DbEntry findNextEntry() {
        while (jpaEntries.hasNext()) {
            final DbEntry candidate = converter.getDbEntry(jpaEntries.next(),jreq);
            if (candidate != null) { return candidate; }
        }
        return null;
    }

    @Override
    public boolean hasNext() {
        return (nextDbEntry != null);
    }

    @Override
    public void reset() {
        jpaEntries.reset();
        nextDbEntry = findNextEntry();
    }

    public final int getSortOrder() {
        return jpaEntries.getSortOrder();
    }

    @Override
    public EntryIterator copy() {
        final JpaEntryIterator src = jpaEntries.copy();
        // When the converter is the very object being iterated, as with
        // ThreadSummary2JpaEntryIterator, the copy must use the copied source as its converter
        // too. That converter only knows the summaries for entries it fetched itself, and it
        // throws for any other entry.
        final boolean sameObject = ((Object) converter == (Object) jpaEntries) && (src instanceof JpaEntry2DbEntry);
        return getInitializedIterator(src, sameObject ? (JpaEntry2DbEntry) src : converter, jreq);
    }

    @Override
    public final int size() {
        return jpaEntries.size();
    }

    @Override
    public final boolean isEmpty() {
        return jpaEntries.isEmpty();
    }
}
