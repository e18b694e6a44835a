/*
 * Supplies an in-memory, non-durable HttpSession tied to one request. Attributes live in a plain
 * HashMap, the id is a random 8-character string over the hex digits, and the creation time
 * doubles as the last-access time. Deprecated servlet methods delegate to their attribute
 * counterparts, while invalidate and the inactive interval have no effect within this class.
 */
package tsi.http;

import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.server.jetty.JettyBasedServletRequest;

import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

 public final class TransientHttpSession implements HttpSession
 {
 
 	private final JettyBasedServletRequest request;
 
 	private final long created;
 
    private volatile String id;
 
 	private final Map<String, Object> attributes = new HashMap<>();
 
 	/**
 	 * Starts at -1; it is only stored and returned, never acted on here.
 	 */
 	private volatile int maxInterval = -1;
 
 	/**Not a serializable or durable session.*/
 	public TransientHttpSession(final JettyBasedServletRequest _request)
 	{
 		this(_request, new Date());
 	}
 
 	public TransientHttpSession(final JettyBasedServletRequest _request, final Date d)
 	{
 		this.request = _request;
 		this.created = d.getTime();
 		setId();
 	}
 
 	private final void setId()
 	{
 		this.id = StringUtil.getRandomSequence(8, "0123456789abcdef");
 	}
 
 	@Override
    public final long getCreationTime()
 	{
 		return this.created;
 	}
 
 	@Override
    public final String getId()
 	{
 		// Regenerates the id lazily when it has been cleared, which is how changeId obtains a
 		// fresh one.
 		if (this.id == null) setId();
 		return this.id;
 	}
 
 	@Override
    public final long getLastAccessedTime()
 	{
 		// Access is not tracked, so this always equals getCreationTime.
 		return this.created;
 	}
 
 	@Override
    public final void setMaxInactiveInterval(final int interval)
 	{
 		this.maxInterval = interval;
 	}
 
 	@Override
    public final int getMaxInactiveInterval()
 	{
 		return this.maxInterval;
 	}
 
 	@Deprecated
 	@Override
    public final HttpSessionContext getSessionContext()
 	{
 		Debug.logWarning("TransientHttpSession.getSessionContext(): deprecated method is not implemented.");
 		return null;
 	}
 
 	@Override
    public final ServletContext getServletContext()
 	{
 		return this.request.getServletContext();
 	}
 
 	@Override
    public final Object getAttribute(final String name)
 	{
 		return this.attributes.get(name);
 	}
 
 	@Deprecated
 	@Override
    public final Object getValue(final String name)
 	{
 		return getAttribute(name);
 	}
 
 	@Override
    public final Enumeration<String> getAttributeNames()
 	{
 		// The enumeration iterates the live key set, so setting or removing attributes while
 		// walking it makes the iterator throw ConcurrentModificationException.
 		return Collections.enumeration(this.attributes.keySet());
 	}
 
 	@Deprecated
 	@Override
    public final String[] getValueNames()
 	{
 		return this.attributes.keySet().toArray(new String[0]);
 	}
 
 	@Override
    public final void setAttribute(final String name, final Object value)
 	{
 		this.attributes.put(name, value);
 	}
 
 	@Deprecated
 	@Override
    public final void putValue(final String name, final Object value)
 	{
 		setAttribute(name, value);
 	}
 
 	@Override
    public final void removeAttribute(final String name)
 	{
 		this.attributes.remove(name);
 	}
 
 	@Deprecated
 	@Override
    public final void removeValue(final String name)
 	{
 		removeAttribute(name);
 	}
 
 	/**
 	 * Attributes and id survive this call, and the session stays usable afterwards.
 	 */
 	@Override
    public final void invalidate()
 	{
 		// Nothing to invalidate for a transient session
 	}
 
 	@Override
    public final boolean isNew()
 	{
 		// A session counts as new while no attribute is stored, so removing every attribute makes
 		// it new again.
 		return this.attributes.isEmpty();
 	}
 
 	/**Discards the current session id and returns a newly generated one.
 	 */
 	public final String changeId()
 	{
 		// Clearing the id forces getId to draw a new random one from the same generator, which has
 		// 16^8 = 4,294,967,296 possible values.
 		if (this.id != null) this.id = null;
 		return getId();
 	}
 }
