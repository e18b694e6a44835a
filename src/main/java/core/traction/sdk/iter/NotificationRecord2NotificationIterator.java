/*
 * Presents NotificationRecords as Notification objects, skipping records whose document the
 * context's security manager does not allow to be read. The filtered records form a lazy view. The
 * iterator over them makes a new Notification_ for each record as it is reached, and reset builds
 * a fresh iterator.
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

/**
 * Transform {@link NotificationRecord}s to {@link Notification_}s and apply
 * standard security filter.
 *
 */
public class NotificationRecord2NotificationIterator extends GenericTractionIterator<Notification> implements NotificationIterator {

	public NotificationRecord2NotificationIterator(Context_ ctx, Iterable<NotificationRecord> results) {
		super();
		this.ctx = ctx;
		// Iterables.filter builds a lazy view, so canRead runs again on every traversal, including
		// each reset, size and isEmpty call. The given Iterable must therefore allow repeated
		// iteration.
		this.results = Iterables.filter(results, record -> canRead(ctx,record));
		this.iter = this.createIterator();
	}

	private final Context_ ctx;
	private final Iterable<NotificationRecord> results;
	private Iterator<Notification_> iter;
	
	@Override public final boolean hasNext() {
		return this.iter.hasNext();
	}

	@Override public final Notification next() {
		if(this.hasNext()) {
			return this.iter.next();
		}
		else {
			throw new NoSuchElementException();
		}
	}

	@Override public final NotificationIterator copy() {
		// Passes the already filtered view, which the new instance filters again, so the copy
		// checks each record twice per pass.
		return new NotificationRecord2NotificationIterator(this.ctx,this.results);
	}

	@Override public final int size() {
		// Counts by walking the whole filtered view, running the read check on every record.
		return Iterables.size(this.results);
	}

	@Override public final boolean isEmpty() {
		return !this.results.iterator().hasNext();
	}

	@Override public final void reset() {
		this.iter = this.createIterator();
	}
	
	private final Iterator<Notification_> createIterator() {
		return Iterators.transform(this.results.iterator(), Notification_::new);
	}
	
	private static final boolean canRead(final Context_ ctx, final NotificationRecord record) {
		return ctx.getSecurityManager().checkReadQ(record.getDocumentId());
	}
}
