package core.traction.server;

import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.event.EventContext;

import core.traction.journal.atom.User_;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;

import tsi.http.RecursiveRequest;
import tsi.http.TsiServletRequest;

/*
 * Tracks a recursive request by a random key that is sent along in a request header, so that the receiving side
 * can look the context up again. Closing the context unregisters it and notifies the attached TsiServletRequest.
 */
public final class RecursiveRequestContext implements AutoCloseable{
	
	// Custom HTTP header name carrying the context key with the request.
	private static final String KEY_HEADER_NAME = "X-Traction-Recursive-Context";
	
	// This map holds active recursive request contexts associated with their keys
	private static final ConcurrentMap<String, RecursiveRequestContext> activeContexts = new ConcurrentHashMap<String, RecursiveRequestContext>();
	
	/**
	 * Number of random bytes requested for each context key.
	 */
	private static final int KEY_BYTE_SIZE = 16;
	
	private final RecursiveRequest requestBuilder;
	private final String key;
	private volatile TsiServletRequest req;
	
	/**
	 * Keys come from the server's secure random source, so a header value cannot easily be guessed
	 * to reach another context.
	 */
	private static final String createKey(){
		return ServerConfiguration.getInstance().getServer().getCryptUtil().getSecureRandomKey(KEY_BYTE_SIZE);
	}
	
	private static final void register(final RecursiveRequestContext context){
		activeContexts.put(context.getKey(), context);
	}
	
	private static final RecursiveRequestContext get(final String key){
		return activeContexts.get(key);
	}
	
	private static final void unregister(final RecursiveRequestContext context){
		activeContexts.remove(context.getKey());
	}
	
	/**
	 * The header is added before registration, so the outgoing request already carries the key
	 * when the context becomes visible in the map.
	 */
	public static final RecursiveRequestContext create(final RecursiveRequest requestBuilder){
		final RecursiveRequestContext ret = new RecursiveRequestContext(requestBuilder);
		requestBuilder.getHeaders().add(KEY_HEADER_NAME, ret.getKey());
		register(ret);
		return ret;
	}

	/**
	 * Returns null when the header is absent or the key is not, or no longer, registered.
	 */
	public static final RecursiveRequestContext get(final HttpServletRequest req){
		RecursiveRequestContext ret = null;
		final String key = req.getHeader(KEY_HEADER_NAME);
		if(key != null){
			ret = get(key); // context may be null
		}
		return ret;
	}
	
	private RecursiveRequestContext(final RecursiveRequest requestBuilder){
		this.requestBuilder = requestBuilder;
		this.key = createKey();
	}

	/**
	 * Unregisters first, so lookups by key fail from then on, and then notifies the attached
	 * request if one was set.
	 */
	@Override
	public final void close(){
		unregister(this);
		if(req != null){
			req.onRecursiveRequestComplete();
		}
	}
	
	public final String getRequestId(){
		return requestBuilder.getRequestId();
	}
	
	public final User_ getUser(){
		return requestBuilder.getUser();
	}
	
	public final EventContext getEventContext(){
		return requestBuilder.getEventContext();
	}
	
	public final String getKey(){
		return key;
	}
	
	public final TsiServletRequest getServletRequest(){
		return req;
	}
	
	public final void setServletRequest(final TsiServletRequest req){
		this.req = req;
	}
	
}
