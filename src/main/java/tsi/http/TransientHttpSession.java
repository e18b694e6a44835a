/*
 * Implements HttpSession as a plain in-memory object. Attributes live in a HashMap owned by the
 * instance, and nothing is persisted or shared with the container. The id is a random
 * eight-character hexadecimal string; it is made at construction and made again lazily after
 * changeId clears it. Timing values are only stored: the last-accessed time is the creation time,
 * and the inactive interval is never enforced.
 */
package tsi.http;

import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * Session that is held only in memory, bound to a single request.
 */
public final class TransientHttpSession implements HttpSession {
	private final TsiServletRequest request;
	private final long created;
	private volatile String id;
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private volatile int maxInterval = -1;
	
	public TransientHttpSession(TsiServletRequest request) {
		this(request, new Date());
	}
	
	public TransientHttpSession(TsiServletRequest request, Date date) {
		this.request = request;
		this.created = date.getTime();
		setId();
	}
	
	private final void setId() {
		this.id = StringUtil.getRandomSequence(8, "0123456789abcdef").toString();
	}
	
	public final long getCreationTime() {
		return created;
	}
	
	public final String getId() {
		// The id is regenerated after changeId has cleared it, so callers never see null.
		if (id == null) setId();
		return id;
	}
	
	public final long getLastAccessedTime() {
		// No access tracking exists, so this returns the creation time.
		return this.created;
	}
	
	public final void setMaxInactiveInterval(int interval) {
		this.maxInterval = interval;
	}
	
	public final int getMaxInactiveInterval() {
		return this.maxInterval;
	}
	
	@Deprecated
	public final HttpSessionContext getSessionContext() {
		Debug.logWarning("TransientHttpSession.getSessionContext(): deprecated method is not implemented.");
		return null;
	}
	
	public final ServletContext getServletContext() {
		return request.getServletContext();
	}
	
	public final Object getAttribute(String name) {
		return this.attributes.get(name);
	}
	
	@Deprecated
	public final Object getValue(String name) {
		return getAttribute(name);
	}
	
	public final Enumeration<String> getAttributeNames() {
		// The enumeration walks the live key set, so changing attributes while enumerating makes
		// the HashMap iterator throw ConcurrentModificationException.
		return Collections.enumeration(attributes.keySet());
	}
	
	@Deprecated
	public final String[] getValueNames() {
		Set<String> strings = this.attributes.keySet();
		return strings.toArray(new String[strings.size()]);
	}
	
	public final void setAttribute(String name, Object value) {
		this.attributes.put(name, value);
	}
	
	@Deprecated
	public final void putValue(String name, Object value) {
		setAttribute(name, value);
	}
	
	public final void removeAttribute(String name) {
		this.attributes.remove(name);
	}
	
	@Deprecated
	public final void removeValue(String name) {
		removeAttribute(name);
	}
	
	public final void invalidate() {
		// Nothing to release; the session lives only in memory.
	}
	
	public final boolean isNew() {
		// Newness depends on the attributes alone: the session stops being new once any attribute
		// is set, and is new again after all of them are removed.
		return this.attributes.isEmpty();
	}
	
	public final String changeId() {
		// Clearing the id makes getId generate and return a fresh random one.
		if (id != null) {
			id = null;
		}
		return getId();
	}
	
}
