/*
 * Wraps a WebDAV client lock as the SDK Lock type, keeping only its owner, mapped to a User when
 * constructed, and its timeout in seconds; expiration and the readable remaining time are both
 * derived from that stored timeout.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.Lock;
import com.bralatix.sdk.User;
import com.bralatix.sdk.util.log.Debug;

import java.util.Date;

public final class SlideLock implements Lock {
	private final User owner;
	private final int timeoutInSeconds;
			
	public SlideLock(final org.apache.webdav.lib.Lock lock) {
		if (Debug.webdav.enabled()) {
			Debug.webdav.println("org.apache.webdav.lib.Lock: ", lock);
		}
	
		this.owner = SlideContext.slidePropertyToUser(lock.getOwner());
		this.timeoutInSeconds = lock.getTimeout();
	}

	
	@Override
	public final User getOwner() {
		return this.owner;
	}
	
	@Override
	public final Date getExpiration() {
		// Expiration is counted from the moment of the call, not from when the lock was taken, so
		// each call yields a later date.
		return new Date(System.currentTimeMillis() + this.getTimeoutMillis()); 
	}
	
	private final long getTimeoutMillis() {
		// The long multiplier keeps large second counts from overflowing int.
		return this.timeoutInSeconds * 1000L; 
	}

	
	@Override
	public final String getRemainingTime() {
		// Example: 3725 seconds gives 1 hr with 125 left, then 2 mins with 5 left, so "1 hr, 2
		// mins, 5 secs"; 0 seconds gives "0 sec".
		final StringBuilder ret = new StringBuilder();
		
		int remaining = this.timeoutInSeconds;
		
		if (remaining >= 3600) {
			int hrs = remaining / 3600;
			remaining -= hrs * 3600;
			
			ret.append(hrs);
			ret.append(hrs > 1 ? " hrs, " : " hr, ");
		}
		
		if (remaining >= 60) {
			int mins = remaining / 60;
			remaining -= mins * 60;
			
			ret.append(mins);
			ret.append(mins > 1 ? " mins, " : " min, ");
		}
		
		ret.append(remaining);
		ret.append(remaining > 1 ? " secs" : " sec");

		return ret.toString();
	}

}
