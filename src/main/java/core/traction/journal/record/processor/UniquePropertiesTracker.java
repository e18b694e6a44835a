/*
 * Contract for reserving a record's unique properties and releasing them later, with X as the
 * checked exception a failed check throws.
 */
package core.traction.journal.record.processor;

import core.traction.journal.record.JournalRecord;

public interface UniquePropertiesTracker<T, R extends JournalRecord, X extends Exception>
{
    void ensureAndReserveUniquePropertiesX(T target, R record) throws X;
    void done(T target, R record);

    final class Ticket<T, R extends JournalRecord> implements AutoCloseable
    {
        private final UniquePropertiesTracker<T, R, ?> tracker;
        private final T target;
        private final R record;

        public Ticket(T target, R record, UniquePropertiesTracker<T, R, ?> tracker)
        {
            this.target = target;
            this.record = record;
            this.tracker = tracker;
        }

        @Override
        public final void close()
        {
            tracker.done(target, record);
        }
    }

    default Ticket<T, R> tryToReserveUniqueProperites(T target, R record) throws X
    {
        // Reserves first and returns a Ticket only on success, so closing the ticket in
        // try-with-resources releases exactly a reservation that was made.
        ensureAndReserveUniquePropertiesX(target, record);
        return new Ticket<>(target, record, this);
    }
}
