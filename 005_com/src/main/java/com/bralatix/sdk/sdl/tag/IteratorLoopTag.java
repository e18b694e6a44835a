/*
 * Generic loop where a subclass supplies the iterator and decides how each element changes the
 * scope. eval creates a child scope, applies skip and max, then for each element calls modifyScope
 * and evaluates the children. Afterwards it runs evalNones with the count. A null iterator gives
 * zero iterations.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

/**
 * A LoopTag that loops over a typed java.util.Iterator, honouring the skip and
 * max attributes.
 */
public abstract class IteratorLoopTag<T> extends LoopTag {
	protected IteratorLoopTag(Configuration config) {
		super(config);
	}

	public abstract Iterator<T> getIterator(Scope scope, PrintWriter writer) throws IOException;
	public abstract void modifyScope(Scope scope, T current);

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		Scope s = scope.create(this);

		int loopCounter = 0;

		Iterator<T> iter = getIterator(scope, out);
		if (iter != null) {
			applySkipAttribute(scope, iter);
			int max = getMaxAttribute(scope);

			while(iter.hasNext()) {
				T next = iter.next();
				
				// The scope is changed only after this check, so an element that stops the loop
				// never reaches modifyScope. The counter still rises for that element.
				if (!shouldContinueLoop(loopCounter++, iter, s, max)) {
					break;
				}

				modifyScope(s, next);

				evalChildren(s, out);
			}
		}

		evalNones(loopCounter, s, out);
	}
}
