/*
 * Holds one thread's MDC data in two parts: a plain key-to-value map and, per key, a stack of
 * values. Both use LinkedHashMap, so copies and iteration keep the order in which keys were first
 * inserted. Getters hand out copies, so a caller that changes a returned map or deque does not
 * change this store.
 */
package com.bralatix.sdk.util.log;

import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.slf4j.spi.MDCAdapter;

public final class SLF4JMDCImpl implements MDCAdapter {

	public static final SLF4JMDCImpl createInstance() {
		return(new SLF4JMDCImpl());
	}
	
	private final Map<String, String> values = new LinkedHashMap<>();
	private final Map<String, Deque<String>> deques = new LinkedHashMap<>();
	
	public final void put(String key, String val) {
		values.put(key, val);
	}

	public final String get(String key) {
		return(values.get(key));
	}

	public final void remove(String key) {
		values.remove(key);
	}

	public final void clear() {
		values.clear();
	}

	public final Map<String, String> getCopyOfContextMap() {
		// The copy is detached: for example, putting a key into the returned map leaves values
		// unchanged.
		return(new LinkedHashMap<>(values));
	}

	public final void setContextMap(Map<String, String> contextMap) {
		// Clears before adding, so keys missing from contextMap are dropped rather than kept.
		values.clear();
		values.putAll(contextMap);
	}

	public final void pushByKey(String key, String value) {
		// push adds at the head, so after pushing "a" then "b" for a key, the head of the deque is
		// "b".
		deques.computeIfAbsent(key, (k) -> new LinkedList<>()).push(value);
	}

	public final String popByKey(String key) {
		Deque<String> d = deques.get(key);
		// LinkedList.pop throws NoSuchElementException when the key's deque exists but is empty.
		return((d == null) ? null : d.pop());
	}

	public final Deque<String> getCopyOfDequeByKey(String key) {
		Deque<String> d = deques.get(key);
		return((d == null) ? null : new LinkedList<>(d));
	}

	public final void clearDequeByKey(String key) {
		Deque<String> d = deques.get(key);
		if(d != null) {
			// The emptied deque stays in the map, so getCopyOfDequeByKey then returns an empty
			// deque rather than null.
			d.clear();
		}
	}
}
