/*
 * Holds a class simple name and a list of method names. add never changes the receiver: it copies
 * the list into a new chain and puts the new name first. Iteration therefore yields the most
 * recently added name first, so add("a").add("b") iterates "b" then "a".
 */
package com.bralatix.tools.codegen.java.sdl;

import java.util.ArrayList;
import java.util.Iterator;

final class MethodChain implements Iterable<String> {

	private final String cls;
	private final ArrayList<String> methods;

	public static final MethodChain createInstance(Class<?> cls) {
		return new MethodChain(cls.getSimpleName());
	}

	public MethodChain(String cls) {
		this(cls, new ArrayList<>());
	}

	private MethodChain(String cls, ArrayList<String> methods) {
		this.cls = cls;
		this.methods = methods;
	}

	public MethodChain add(String method) {
		final ArrayList<String> m = new ArrayList<>(methods);
		final MethodChain ret = new MethodChain(this.cls, m);
		ret.methods.addFirst(method);
		return ret;
	}

	@Override
	public final Iterator<String> iterator() {
		return methods.iterator();
	}

	public final String cls() {
		return cls;
	}

	public final int size() {
		return methods.size();
	}

	public final boolean isEmpty() {
		return methods.isEmpty();
	}
}
