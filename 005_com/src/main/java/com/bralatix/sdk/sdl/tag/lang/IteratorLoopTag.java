package com.bralatix.sdk.sdl.tag.lang;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * A {@link LoopTag} where iteration happens along some underlying {@link Iterator}.
 *
 * @param <T> the type of the element being iterated.
 * @param <V> the type of the {@link Iterable} that provides the iteration elements.
 */
@Beta
public abstract class IteratorLoopTag<T, V extends Iterable<? extends T>> extends LoopTag
{

  /**
   * Used to provide an {@link Iterable} where the underlying iterator can only be used once.
   *
   * The first call to {@link #iterator()} returns the wrapped iterator directly. All subsequent calls will create a "copy" of it via {@link #getCopy(TractionIterator)}, keeping the original intact.
   *
   * <p/>
   *
   * This is only useful for cases where an "iterator" should only be used once but still needs to be <code>Iterable</code>.
   */
  public static abstract class TractionIteratorProvider<T, I extends TractionIterator<T>> implements Iterable<T>
  {
    /**
     * Handed out once as is; every later iterator() call gets a copy instead.
     */
    private final I iter;
    private boolean used;

    public TractionIteratorProvider(I i)
    {
      iter = i;
    }

    @Override
    @Nonnull
    public final I iterator()
    {
      // Only the first caller receives the wrapped iterator, so a consumer that runs it to the end
      // does not leave later callers empty.
      if (used)
        return getCopy(iter);
      else
        used = true;
      return iter;
    }

    /**
     * Create a copy of the input {@link TractionIterator}.
     *
     * This should return an object that iterates over the same elements.
     */
    protected abstract I getCopy(I i);
  }

  /**
   * Generates an {@link Iterable} of values from the given input. This will be evaluated exactly ONCE per evaluation of this tag.
   *
   * @param parentScope  un-altered scope of the parent of this tag.
   * @param localScope new scope for this tag. Any changes to this will effect the evaluation of children.
   * @return an Iterable to iterate over, or <code>null</code> to skip the loop.
   */
  protected abstract V getValues(Scope parentScope, Scope localScope);

  /**
   * Callback that is invoked <b>after</b> the values have been obtained via {@link #getValues(Scope, Scope)}, and <b>before</b> any iteration has occured.
   *
   * @param localScope new scope for this tag. Any changes to this will effect the evaluation of children.
   * @param values the iteration values previously obtained via {@link #getValues(Scope, Scope)}.
   */
  protected void onBeforeLoop(Scope localScope, V values)
  {
  }

  /**
   * Called <b>once</b> per loop iteration to modify the <code>localScope</code> scope.
   *
   * @param localScope new scope for this tag. Any changes to this will effect the evaluation of children.
   * @param values the iteration values previously obtained via {@link #getValues(Scope, Scope)}.
   * @param current this iterations value.
   * @param index loop counter starting with 0.
   */
  protected abstract void modifyScope(Scope localScope, V values, T current, int index);

  /**
   * Callback that is invoked <b>after</b> this loop has finished and right before potential "none" children are evaluated.
   *
   * <p/>
   *
   * This is only invoked if {@link #getValues(Scope, Scope)} returned a non-<code>null</code> value.
   *
   * @param localScope new scope for this tag.
   * @param values the iteration values previously obtained via {@link #getValues(Scope, Scope)}.
   * @param numIterations the number of loop iterations that got processed.
   */
  protected void onAfterLoop(Scope localScope, V values, int numIterations)
  {
  }

  @Override
  public final void eval(Scope parentScope, PrintWriter out) throws IOException
  {
    // The local scope is made before getValues so that it can already change what the children
    // see.
    Scope localScope = parentScope.create(this);
    int loopCounter = 0;
    // Called exactly once per eval; null skips the loop and onAfterLoop, but the none children are
    // still checked.
    final V values = getValues(parentScope, localScope);
    if (values != null)
    {
      try
      {
        onBeforeLoop(localScope, values);
        // The skip attribute is applied to the iterator before the max is read, so skipped
        // elements never count toward max.
        final Iterator<? extends T> iter = values.iterator();
        applySkipAttribute(parentScope, iter);
        final int max = getMaxAttribute(parentScope);
        while (iter.hasNext())
        {
          // The element is taken before the continuation check, so when max stops the loop one
          // element has been pulled but never handed to modifyScope.
          final T current = iter.next();
          // Saves the 0-based index before the post-increment; with max 3 the fourth pass gives
          // counter 4 and breaks.
          final int currentLoopCounter = loopCounter;
          // This check also writes the loop state (first, last, maxed and so on) that the children
          // read in this iteration.
          if (!shouldContinueLoop(loopCounter++, iter, localScope, max))
            break;
          modifyScope(localScope, values, current, currentLoopCounter);
          evalChildren(localScope, out);
        }
      }
      finally
      {
        // Runs even if a child throws; loopCounter may be one higher than the number of bodies
        // evaluated, because a break happens after the increment.
        onAfterLoop(localScope, values, loopCounter);
      }
    }
    // evalNones returns at once unless loopCounter is 0, which covers both null values and an
    // empty iterable.
    evalNones(loopCounter, localScope, out);
  }

}
