/*
 * Turns notification records into notifications, skipping any record whose document the current
 * user may not read. The read check is a lazy filter over the source records, so it runs again on
 * every pass: in the live iterator, in size, in isEmpty, and after reset or copy. A new
 * Notification_ is created for each record as it is reached.
 */
package core.traction.sdk.iter;

import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.iter.GenericTractionIterator;
import com.bralatix.sdk.iter.NotificationIterator;
import com.bralatix.sdk.live.Notification;

import core.traction.sdk.live.NotificationRecord;
import core.traction.sdk.live.Notification_;

import java.util.Iterator;
import java.util.NoSuchElementException;

import tsi.sdk.Context_;

public class NotificationRecord2NotificationIterator extends GenericTractionIterator<Notification> implements NotificationIterator {
	// instance data
	private final Context_ ctx;
	private final Iterable<NotificationRecord> results;
	private Iterator<Notification_> iter;
	
	private final static boolean canRead(Context_ ctx, NotificationRecord record) {
		return ctx.getSecurityManager().checkReadQ(record.getDocumentId());
	}

	// constructor(s)
	public NotificationRecord2NotificationIterator(Context_ ctx, Iterable<NotificationRecord> results) {
		this.ctx = ctx;
		// Iterables.filter gives a live view, so nothing is checked until it is iterated, and
		// later passes see the records and permissions as they are at that time.
		this.results = Iterables.filter(results,(record) -> canRead(ctx,record));
		this.iter = createIterator();
	}

	// methods
	@Override
	public final boolean hasNext() {
		return iter.hasNext();
	}

	@Override
	public final Notification nextNotification() {
		if (hasNext())
			return iter.next();
		else
			throw new NoSuchElementException();
	}
	
	@Override
	public final Notification next() {
		return nextNotification();
	}

	@Override
	public final int size() {
		// Counts by walking all filtered records, checking each one again, without regard to the
		// current position.
		return Iterables.size(results);
	}

	@Override
	public final boolean isEmpty() {
		// Looks at the filtered records from the start, not at what remains in the current pass.
		return !results.iterator().hasNext();
	}

	@Override
	public final NotificationIterator copy() {
		// The copy filters the already filtered view again, so each record is checked twice per
		// pass in the copy.
		return new NotificationRecord2NotificationIterator(ctx, results);
	}

	@Override
	public final void reset() {
		// Starts a fresh pass over the filtered records, creating new Notification_ objects rather
		// than reusing earlier ones.
		this.iter = createIterator();	
	}
	
	private final Iterator<Notification_> createIterator() {
		return Iterators.transform(results.iterator(), Notification_::new);
	}

}
