/*
 * Base loop tag that keeps the scope's ReadWriteLoopState up to date. Subclasses call
 * shouldContinueLoop once per element, and it sets the first, last, inner, odd, maxed, only and
 * index flags before deciding whether to continue. After the loop, evalNones runs the virtual
 * LoopNone children, but only when no iteration took place. The list of those children is cached
 * once the lookup allows it.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.sdl.ReadWriteLoopState;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

public abstract class LoopTag extends Tag
{

  private volatile /*nullable*/LoopNone[] cachedNones = null;

  private final LoopNone[] getLoopNonesToEvaluate(final Scope current)
  {
    LoopNone[] ret = cachedNones;
    if (ret == null)
    {
      // The one-element array lets getVirtualLoopNoneChildren clear the flag so the result is not
      // cached. A volatile race only recomputes the same list.
      boolean[] canCacheResult =
      { true };
      final List<LoopNone> virtualLoopNoneChildren = getVirtualLoopNoneChildren(current, canCacheResult);
      ret = virtualLoopNoneChildren.toArray(new LoopNone[virtualLoopNoneChildren.size()]);
      if (canCacheResult[0])
        cachedNones = ret;
    }
    return ret;
  }

  public void evalNones(int loopcounter, final Scope current, final PrintWriter out) throws IOException
  {
    // Any processed iteration suppresses the none children.
    if (loopcounter != 0)
      return;
    try (Resource scopeChange = changeCurrentScope(current))
    {
      // The state is set up as one virtual "only" iteration with index 0, so loop tests inside the
      // none branch behave consistently.
      final ReadWriteLoopState loop = current.getReadWriteLoopState();
      loop.setNone(true);
      loop.setFirst(true);
      loop.setLast(true);
      loop.setInner(false);
      loop.setOdd(true);
      loop.setMaxed(false);
      loop.setOnly(true);
      loop.setIndex(0);
      for (LoopNone none : getLoopNonesToEvaluate(current))
        none.eval(current, out);
    }
  }

  public boolean skipLoopContinuationCheck(final Scope current)
  {
    return false;
  }

  public final boolean shouldContinueLoop(final int loopCounter, final Iterator<?> iter, final Scope current, final int max)
  {
    return shouldContinueLoop(loopCounter, iter.hasNext(), current, max);
  }

  public final boolean shouldContinueLoop(final int loopCounter, final boolean hasNext, final Scope current, final int max)
  {
    // Example with max 3 and five elements: counters 0 to 2 continue. At counter 2 the index is 3,
    // so the loop is maxed and last while more elements remain, and counter 3 stops the loop.
    final int index = loopCounter + 1;
    final boolean isMaxed = index >= max;
    final boolean isLast = !hasNext || isMaxed;
    final ReadWriteLoopState loop = current.getReadWriteLoopState();
    loop.setNone(false);
    loop.setFirst(loopCounter == 0);
    loop.setLast(isLast);
    loop.setInner(loopCounter > 0 && !isLast);
    // Odd follows the 1-based index, so counter 0 (index 1) is odd.
    loop.setOdd(loopCounter % 2 == 0);
    loop.setMaxed(hasNext && isMaxed);
    loop.setOnly(loopCounter == 0 && isLast);
    loop.setIndex(index);
    return loopCounter < max;
  }
}
