/*
 * Gives SLF4J a per-thread MDC by sending each call to the calling thread's SLF4JMDCImpl held in
 * ThreadLocalData. Calls that store data (put, setContextMap, pushByKey) create the thread's store
 * on first use. Calls that read or remove data only look it up, so they create nothing for a
 * thread that never wrote. Those lookups return null, or do nothing, when the thread has no store.
 */
package com.bralatix.sdk.util.log;

import com.bralatix.sdk.util.ThreadLocalData;

import java.util.Deque;
import java.util.Map;

import org.slf4j.spi.MDCAdapter;

public final class SLF4JMDCAdapter implements MDCAdapter {

	public SLF4JMDCAdapter() {
		super();
	}
	
	@Override
	public final void put(String key, String val) {
		// Creating the store here means the first put on a thread allocates it, and later reads on
		// that thread see the value.
		ThreadLocalData.getOrInitMDC().put(key, val);
	}

	@Override
	public final String get(String key) {
		SLF4JMDCImpl mdc = ThreadLocalData.getMDC();
		
		// Null both when the thread has no store and when the key is absent; callers cannot tell
		// these apart.
		return((mdc == null) ? null : mdc.get(key));
	}

	@Override
	public final void remove(String key) {
		SLF4JMDCImpl mdc = ThreadLocalData.getMDC();
		if(mdc != null) {
			mdc.remove(key);
		}
	}

	@Override
	public final void clear() {
		SLF4JMDCImpl mdc = ThreadLocalData.getMDC();
		if(mdc != null) {
			mdc.clear();
		}
	}

	@Override
	public final Map<String, String> getCopyOfContextMap() {
		SLF4JMDCImpl mdc = ThreadLocalData.getMDC();
		
		// Returns null rather than an empty map when this thread has never stored anything.
		return((mdc == null) ? null : mdc.getCopyOfContextMap());
	}

	@Override
	public final void setContextMap(Map<String, String> contextMap) {
		// Replaces all of this thread's plain values but leaves its per-key stacks untouched.
		ThreadLocalData.getOrInitMDC().setContextMap(contextMap);
	}

	@Override
	public final void pushByKey(String key, String value) {
		ThreadLocalData.getOrInitMDC().pushByKey(key, value);
	}

	@Override
	public final String popByKey(String key) {
		return(null);
	}

	@Override
	public final Deque<String> getCopyOfDequeByKey(String key) {
		SLF4JMDCImpl mdc = ThreadLocalData.getMDC();
		
		// Null when the thread has no store or no stack exists for the key.
		return((mdc == null) ? null : mdc.getCopyOfDequeByKey(key));
	}

	@Override
	public final void clearDequeByKey(String key) {
		SLF4JMDCImpl mdc = ThreadLocalData.getMDC();
		if(mdc != null) {
			mdc.clearDequeByKey(key);
		}
	}
}
