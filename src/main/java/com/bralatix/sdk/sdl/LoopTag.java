package com.bralatix.sdk.sdl;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.tag.lang.LoopNone;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A LoopTag is a tag that "loops" and keeps the loop state (none, first, last, inner, odd,
 * maxed, only, index) up to date in the scope during its iteration, so that its children
 * (including LoopNone children) can see it.
 */
public abstract class LoopTag extends Tag {
    protected LoopTag(Configuration config) {
        super(config);
    }

  /**
   * A cache of the LoopNone children, kept only when the virtual children allow it.
   */
  private LoopNone[] cachedNones = null;

  /**
   * Returns the LoopNone children of this tag, using the cached array when available.
   */
  public LoopNone[] seperateNones(Scope scope) {
    // Reads the field once so a concurrent reset or fill cannot change the array mid-method; a
    // racing fill only recomputes the same result.
    LoopNone[] ret = cachedNones;
    if (ret == null) {
      ArrayList<Template> none = new ArrayList();
      boolean[] canCacheResult = new boolean[] {true};
      Template[] children = getVirtualLoopNoneChildren(scope, canCacheResult).toArray(new Template[0]);
      for (int i=0;i<children.length;i++) {
        if (children[i] instanceof LoopNone)
          none.add(children[i]);
      }
      ret = none.toArray(new LoopNone[none.size()]);
      // The virtual children may clear the flag when they depend on the scope; then the result is
      // rebuilt on every call and never cached.
      if (canCacheResult[0])
        cachedNones = ret;
    }
    return ret;
  }

  /**
   * Only an empty loop (counter zero) evaluates the LoopNone children; any other count returns at
   * once.
   */
  public void evalNones(int loopcounter, Scope scope, PrintWriter out)throws java.io.IOException {
    if (loopcounter != 0)
      return;
    Context context = scope.getContext();
    // The previous scope is restored in finally even if a LoopNone child throws.
    Scope oldscope = setCurrentScope(context, scope);
    try {
      //Setup the "loop state" for the empty loop.
      ReadWriteLoopState loop = scope.getReadWriteLoopState();
      loop.setNone(true);
      loop.setFirst(true);
      loop.setLast(true);
      loop.setInner(false);
      loop.setOdd(true);//the first iteration counts as odd
      loop.setMaxed(false);
      loop.setOnly(true);
      loop.setIndex(0);
      //Evaluate in the current scope...
      final LoopNone[] nones = seperateNones(scope);
      for (int i=0;i<nones.length;i++) {
        nones[i].eval(scope,out);
      }
    } finally {
      setCurrentScope(context, oldscope);
    }
  }

  public boolean skipLoopContinuationCheck(Scope scope) {
    return false;
  }

  public final boolean shouldContinueLoop(int loopCounter, Iterator<?> iter, Scope scope, int max) {
    return shouldContinueLoop(loopCounter, iter.hasNext(), scope, max);
  }

  /**
   * Example with max 3 and more items left: counter 0 gives first, odd, index 1; counter 2 gives
   * last, maxed, index 3, since 2 + 1 >= 3.
   */
  public final boolean shouldContinueLoop(int loopCounter, boolean hasNext, Scope scope, int max) {
    //Update the "loop state"...
    boolean isMaxed = (loopCounter + 1 >= max);
    boolean isLast = (!hasNext || isMaxed);
    ReadWriteLoopState loop = scope.getReadWriteLoopState();
    loop.setNone(false);
    loop.setFirst(loopCounter==0);
    loop.setLast(isLast);
    loop.setInner(loopCounter>0 && !isLast);
    loop.setOdd(loopCounter % 2 == 0);//the first iteration counts as odd
    // Maxed is set only when items remain but the max cut the loop short, so a loop ending exactly
    // at the last item is not maxed.
    loop.setMaxed(hasNext && isMaxed);
    loop.setOnly(loopCounter==0 && isLast);
    // Index is one-based while the counter is zero-based.
    loop.setIndex(loopCounter + 1);
    //Keep looping until max is reached...
    return (loopCounter<max);
  }

}
