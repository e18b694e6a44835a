package core.traction.sdk.iter;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.iter.GenericTractionIterator;
import com.bralatix.sdk.iter.TractionIterator;

import java.util.Iterator;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class SkipToStartIterator<I extends TractionIterator<? extends T>,T>
  extends GenericTractionIterator<T>
{
  
  
  public static final Consumer<Iterator<?>> offsetAdvanceConsumer(int offset)
  {
    return iter -> Iterators.advance(iter,offset);
  }
  
  public static final <E,R> Consumer<Iterator<E>> lastResultIdConsumer(R lastResultId,
      Function<? super E,? extends R> getId)
  {
    return iter -> {
      while (iter.hasNext()) {
        if (Objects.equals(lastResultId, getId.apply(iter.next()))) {
          break;
        }
      }
    };
  }
  

  protected final I iter;
  protected final Consumer<? super I> skipper;
  private boolean skipped = false;
  
  public SkipToStartIterator(I iter, Consumer<? super I> skipper)
  {
    this.iter = iter;
    this.skipper = skipper;
  }
  
  @Override
  public final boolean hasNext()
  {
    ensureReady();
    return iter.hasNext();
  }
  
  @Override
  public final void reset()
  {
    iter.reset();
    skipped = false;
  }
  
  @Override
  public final T next()
  {
    ensureReady();
    return iter.next();
  }
  
  
  private final void ensureReady() 
  {
    if (!skipped) {
      skipToStart();
      skipped = true; // only once!
    }
  }
  
  private final void skipToStart()
  {
    skipper.accept(iter);
  }
  
}
