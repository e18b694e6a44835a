package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.sdl.ReadWriteLoopState;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

public abstract class LoopTag extends Tag {

	private volatile LoopNone[] cachedNones;
	
	/**
	 * Collects the virtual none children; the list is cached only when the lookup reports it is
	 * cacheable.
	 */
	private final LoopNone[] getLoopNonesToEvaluate(Scope context) {
		LoopNone[] ret = cachedNones;
		if (ret == null) {
			// One-element array used as an out parameter that the lookup may clear.
			boolean[] canCacheResult = { true };
			List<LoopNone> virtualLoopNoneChildren = getVirtualLoopNoneChildren(context, canCacheResult);
			ret = virtualLoopNoneChildren.toArray(new LoopNone[virtualLoopNoneChildren.size()]);
			// A concurrent race only repeats the same lookup, so the unsynchronised volatile write
			// is acceptable.
			if (canCacheResult[0]) {
				// this operation is idempotent when it comes to same threads, so 
				// this is a somewhat cheap way of optimizing the lookup to a single
				// volatile access to get a usable array
				cachedNones = ret;
			}
		}
		return (ret);
	}
	
	public LoopTag(Configuration config) {
		super(config);
	}
	
	public void evalNones(int loopcounter, Scope context, PrintWriter out) throws IOException {
		// None children render only when the loop produced zero iterations.
		if (loopcounter != 0) {
			// the none tag only exists when there is no loop
			return;
		}
		try (Resource scopeChange = changeCurrentScope(context)) {
			ReadWriteLoopState loop = context.getReadWriteLoopState();
			// The none pass is treated as a single first, last and only pass, with index 0.
			loop.setNone(true);
			loop.setFirst(true);
			loop.setLast(true);
			loop.setInner(false);
			loop.setOdd(true);
			loop.setMaxed(false);
			loop.setOnly(true);
			loop.setIndex(0);
			for (LoopNone n:getLoopNonesToEvaluate(context)) {
				n.eval(context, out);
			}
		}
	}
	
	/**
	 * Loop tags can indicate a special condition in which the specific components
	 * of the loop state will be skipped. This method allows a {@link LoopTag}
	 * to communicate that it can meet this criteria.
	 * @param context The {@link Scope} in which the {@link LoopTag} will be evaluated
	 * @return {@code true} if a certain component can be skipped within its {@link #eval} method,
	 * or {@code false} if the default loop behavior should be followed.
	 */
	public boolean skipLoopContinuationCheck(Scope context) {
		return false;
	}
	
	/**
	 * Provides the implementation for the definition of each loop
	 * update step. This method should never be overridden.
	 * This method return true if the loop should continue.
	 * @param loopCounter The zero-based count of the current iteration
	 * @param iter The iterator being looped over
	 * @param context The {@link Scope} whose loop state is updated
	 * @param max The maximum number of iterations
	 * @return {@code true} if the loop counter is still below the maximum
	 */
	public final boolean shouldContinueLoop(int loopCounter, Iterator<?> iter, Scope context, int max) {
		return shouldContinueLoop(loopCounter, iter.hasNext(), context, max);
	}
	
	/**
	 * Example: counter 2 with max 3 gives index 3, maxed and last; maxed is set only if the
	 * iterator still had items.
	 */
	public final boolean shouldContinueLoop(int loopCounter, boolean iterMayHaveMore, Scope context, int max) {
		int index = loopCounter + 1;
		boolean isMaxed = (index >= max);
		boolean isLast = (!iterMayHaveMore || isMaxed);
		ReadWriteLoopState loop = context.getReadWriteLoopState();
		loop.setNone(false);
		loop.setFirst(loopCounter == 0);
		loop.setLast(isLast);
		loop.setInner((loopCounter > 0) && !isLast);
		// Odd is taken from the zero-based counter, so counters 0, 2 and 4 are the odd (first,
		// third, fifth) iterations.
		loop.setOdd(loopCounter % 2 == 0);
		loop.setMaxed(iterMayHaveMore && isMaxed);
		loop.setOnly((loopCounter == 0) && isLast);
		loop.setIndex(index);
		// The check is on the counter, not the index, so counter 2 with max 3 still continues.
		return loopCounter < max;
	}

}
