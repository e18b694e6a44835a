/*
 * Lets a nested HTTP request find the user and request object of the code that issued it. create
 * makes a random key, adds it as a header to the outgoing HttpRequest and registers the context in
 * a static map. The handling side finds it again through get(HttpServletRequest) and attaches its
 * servlet request. close removes the map entry and notifies that request, so every created context
 * should be closed, for example with try-with-resources.
 */
package core.traction.server;

import com.bralatix.sdk.config.ServerConfiguration;

import core.traction.journal.atom.User_;

import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;

import tsi.http.HttpRequest;
import tsi.http.TsiServletRequest;

public class RecursiveRequestContext implements AutoCloseable
{
	private static final String KEY_HEADER_NAME = "X-Traction-Recursive-Context";

	/**
	 * Shared by all threads; an entry stays until close unregisters it.
	 */
	private static final ConcurrentMap<String, RecursiveRequestContext> activeContexts = new ConcurrentHashMap<String, RecursiveRequestContext>();

	private static final int KEY_BYTE_SIZE = 16;

	private final HttpRequest httpRequest;

	private final User_ user;

	private final String key;

	/**
	 * The request doesn't become available until after we have started the
	 * request processing phases.
	 */
	private volatile TsiServletRequest req;

	private static final String createKey()
	{
		// KEY_BYTE_SIZE random bytes from the server's crypt utility.
		return ServerConfiguration.getInstance().getServer().getCryptUtil().getSecureRandomKey(
				KEY_BYTE_SIZE);
	}

	private static final void register(final RecursiveRequestContext context)
	{
		activeContexts.put(context.getKey(), context);
	}

	private static final RecursiveRequestContext get(final String key)
	{
		return activeContexts.get(key);
	}

	private static final void unregister(final RecursiveRequestContext context)
	{
		activeContexts.remove(context.getKey());
	}

	public static final RecursiveRequestContext create(final HttpRequest httpRequest, final User_ user,
			final OutputStream out)
	{
		final RecursiveRequestContext ret = new RecursiveRequestContext(httpRequest, user, out);
		// The header and registration both use the same key, so a handler reading the header finds
		// this context.
		httpRequest.headers.add(KEY_HEADER_NAME, ret.getKey());
		register(ret);
		return ret;
	}

	/**
	 * Returns null when the header is missing or its key is unknown, which includes a context
	 * already closed.
	 */
	public static final RecursiveRequestContext get(final HttpServletRequest req)
	{
		RecursiveRequestContext ret = null;
		final String key = req.getHeader(KEY_HEADER_NAME);
		if (key != null)
		{
			ret = get(key);
		}
		return ret;
	}

	private RecursiveRequestContext(final HttpRequest httpRequest, final User_ user, final OutputStream out)
	{
		super();
		this.httpRequest = httpRequest;
		this.user = user;
		this.key = createKey();
	}

	/**
	 * When this RecursiveRequestContext is closed, further incoming http
	 * requests cannot reference it, and the attached servlet request, if any,
	 * is notified that the recursive request is complete.
	 */
	@Override
	public final void close()
	{
		unregister(this);
		if (this.req != null)
		{
			this.req.onRecursiveRequestComplete();
		}
	}

	public HttpRequest getHttpRequest()
	{
		return httpRequest;
	}

	public User_ getUser()
	{
		return user;
	}

	public String getKey()
	{
		return key;
	}

	public TsiServletRequest getServletRequest()
	{
		return req;
	}

	/**
	 * The field is volatile because the handling side may set it on another thread from the one
	 * that later calls close.
	 */
	public void setServletRequest(final TsiServletRequest req)
	{
		this.req = req;
	}
}
