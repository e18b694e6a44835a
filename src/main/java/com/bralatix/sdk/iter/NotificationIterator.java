/*
 * Iterator over Notification values whose nextNotification forwards to next, and a shared EMPTY
 * instance for when there are no notifications.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.live.Notification;

import java.util.NoSuchElementException;

/**
 * Iterator allowing for easy access to Notification instances
 * @see Notification
 * @see TractionIterator
 */
public interface NotificationIterator extends TractionIterator<Notification>  {
    
    /**
     * Keeps no position, so copy returns itself and reset does nothing; next throws
     * NoSuchElementException and remove is unsupported.
     */
    NotificationIterator EMPTY = new NotificationIterator() {

        public final void reset() { /* no-op */ }
        public final boolean hasNext() { return false; }
        public final Notification next() { throw new NoSuchElementException(); }
        public final int size() { return 0; }
        public final boolean isEmpty() { return true; }
        public final void remove() { throw new UnsupportedOperationException(); } 
        public final Notification nextNotification() { return next(); }
        @Override public final NotificationIterator copy() { return this; }
    };
    
    
    default Notification nextNotification() {
    
    
        return next();
    
    
    }
    /**
     * Narrowed so a copy is still a NotificationIterator.
     */
    @Override
    NotificationIterator copy();
}
