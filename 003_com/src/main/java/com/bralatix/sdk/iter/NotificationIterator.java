package com.bralatix.sdk.iter;

import com.bralatix.sdk.live.Notification;

import java.util.NoSuchElementException;

/**
 * Iterator over Notifications.
 */
public interface NotificationIterator extends TractionIterator<Notification> {

	/**
	 * Shared empty instance; it holds no state, so every caller can use it.
	 */
	public final NotificationIterator EMPTY = new NotificationIterator() {
		
		@Override
		public final void remove() {
			throw new UnsupportedOperationException();
		}

		// Nothing to rewind.
		@Override
		public final void reset() {
			
		}

		@Override
		public final boolean hasNext() {
			return false;
		}

		@Override
		public final Notification next() {
			throw new NoSuchElementException();
		}

		@Override
		public final int size() {
			return 0;
		}

		@Override
		public final boolean isEmpty() {
			return true;
		}
		
		@Override
		public final NotificationIterator copy() {
			return this;
		}
	};
	
	/**
	 * Gets a copy of this iterator that can be operated independently (not necessarily starting in the same state but ideally from the start)
	 */
	@Override
	public NotificationIterator copy();
}
