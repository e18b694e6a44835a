/*
 * Wraps a WebDAV library lock, copying its owner and its timeout in seconds when constructed. The
 * expiration and the remaining-time text are both derived from that fixed timeout.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.Lock;
import com.bralatix.sdk.User;
import com.bralatix.sdk.util.log.Debug;

import java.util.Date;

public class SlideLock implements Lock {

	private User owner;
	private int timeout;

	public SlideLock(org.apache.webdav.lib.Lock l) {
		if (Debug.webdav.enabled()) {
			Debug.webdav.println("org.apache.webdav.lib.Lock: ", l);
		}
		this.owner = SlideContext.slidePropertyToUser(l.getOwner());
		this.timeout = l.getTimeout();
	}

	public User getOwner() {
		return owner;
	}

	public Date getExpiration() {
		// Computed from the current time on each call, so repeated calls give later dates for the
		// same lock.
		return new Date(System.currentTimeMillis() + getTimeoutMillis());
	}

	private final long getTimeoutMillis() {
		// Multiplying by a long literal keeps large second counts from overflowing int arithmetic.
		return timeout * 1000L;
	}

	/**
	 * For example, 3725 seconds gives 1 hr (125 s left), then 2 mins (5 s left), producing "1 hr,
	 * 2 mins, 5 secs"; a zero timeout gives "0 sec".
	 */
	public String getRemainingTime() {
		StringBuilder ret = new StringBuilder("");
		int remaining = this.timeout;
		if (remaining >= 60 * 60) {
			int hrs = remaining / (60 * 60);
			remaining -= hrs * (60 * 60);
			ret.append(hrs).append(hrs > 1 ? " hrs, " : " hr, ");
		}
		if (remaining >= 60) {
			int mins = remaining / 60;
			remaining -= mins * 60;
			ret.append(mins).append(mins > 1 ? " mins, " : " min, ");
		}
		ret.append(remaining).append(remaining > 1 ? " secs" : " sec");
		return ret.toString();
	}
	
}
