package core.traction.sdk.iter;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.util.function.Consumer;
import java.util.function.Function;

/*
 * SkipToStartEntryIterator
 * 
 * Skips the wrapped iterator to its starting point before the first result is
 * returned, either by advancing a fixed offset or by skipping up to and past
 * the last result id of the previous chunk, so that results already returned
 * are not returned again.
 */
public final class SkipToStartEntryIterator
    extends SkipToStartIterator<EntryIterator,Entry>
    implements EntryIterator
{
  
  
  public static final EntryIterator getInstanceForOffset(EntryIterator iter, int offset)
  {
    return new SkipToStartEntryIterator(iter, offsetAdvanceConsumer(offset));
  }
  
  private static final Function<Entry,Long> ENTRY_ID = e -> e.getTractionId().getFqid();
  
  public static final EntryIterator getInstanceForPreviousChunkLastResultId(EntryIterator iter,
      String lastResultId)
  {
    long lastResultFqid = NativeTypeConversion.stringToLong(lastResultId, Long.MIN_VALUE);
    if (lastResultFqid >= 0) {
      return new SkipToStartEntryIterator(iter, 
          SkipToStartIterator.<Entry,Long>lastResultIdConsumer(lastResultFqid, ENTRY_ID));
    }
    else {
      return iter;
    }
  }
  
  
  private SkipToStartEntryIterator(EntryIterator iter, Consumer<? super EntryIterator> skipper)
  {
    super(iter, skipper);
  }

  @Override
  public final Entry nextEntry()
  {
    return this.next();
  }
  
  @Override
  public final int getSortOrder()
  {
    return this.iter.getSortOrder();
  }
  
  @Override
  public final EntryIterator copy()
  {
    return new SkipToStartEntryIterator(this.iter.copy(), this.skipper);
  }
  
}
