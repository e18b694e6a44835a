package core.traction.sdk.iter;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelUsage;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.GenericTractionIterator;
import com.bralatix.sdk.iter.LabelUsageIterator;

import core.traction.sdk.RelativeEntryCount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * RelativeLabelUsageIterator
 * 
 * An iterator type that adds relative usage counts to each returned
 * LabelUsage that indicate entry counts on a scale from 0 (no entries) to 10.
 */
public final class RelativeLabelUsageIterator extends GenericTractionIterator<LabelUsage>
    implements LabelUsageIterator
{
  

  private static final class WrappedLabelUsage
    implements LabelUsage
    ,RelativeEntryCount
  {
    
    
    private final LabelUsage wrapped;
    private int relativeCount;

    private WrappedLabelUsage(LabelUsage wrapped)
    {
      this.wrapped = wrapped;
      this.relativeCount = 0;
    }
    
    @Override
    public final void setRelativeEntryCount(int count)
    {
      relativeCount = count;
    }
    
    @Override
    public final LabelName getLabelName()
    {
      return wrapped.getLabelName();
    }

    @Override
    public final int getEntryCount()
    {
      return wrapped.getEntryCount();
    }

    @Override
    public final EntryIterator getEntries()
    {
      return wrapped.getEntries();
    }

    @Override
    public final int getRelativeEntryCount()
    {
      return relativeCount;
    }
    
  }

  /*
   * Takes a list of wrapped LabelUsages. Iterates through each,
   * using the RelativeEntryCount interface to assign a value from
   * 0-10 relative to the other LabelUsages in the list.
   * 
   * Relative counts are assigned on a logarithmic scale.
   */
  public static final void scaleEntryCounts(List<? extends RelativeEntryCount> usages, int max)
  {
    /* If the maximum is 0 or less, every count gets the middle value. */
    if (max <= 0) {
      for (RelativeEntryCount c : usages) {
        c.setRelativeEntryCount(5);
      }
      return;
    }
    HashMap<Integer,Integer> cachedCount2bucket = new HashMap<Integer,Integer>();
    double limit, base;
    base = Math.pow(max, 1.0/10.0);
    for (RelativeEntryCount c : usages) {
      int currentCount = c.getEntryCount();
      if (currentCount == 0) {
        c.setRelativeEntryCount(0);
      }
      else {
        int bucket;
        Integer cachedBucket = cachedCount2bucket.get(currentCount);
        if (cachedBucket != null) {
          bucket = cachedBucket;
        }
        else if (currentCount == max) {
          /* The maximum count always gets the top bucket. */
          bucket = 10;
        }
        else {
          bucket = 1;
          limit = base; 
          while (limit < currentCount) {
            bucket++;
            limit *= base;
          }
          cachedCount2bucket.put(currentCount, bucket);
        }
        c.setRelativeEntryCount(bucket);
      }
    }
  }

  public static final RelativeLabelUsageIterator wrap(LabelUsageIterator iter)
  {
    ArrayList<WrappedLabelUsage> usageList = new ArrayList<WrappedLabelUsage>();
    int max = 0;
    while (iter.hasNext()) {
      WrappedLabelUsage lui = new WrappedLabelUsage(iter.next());
      usageList.add(lui);
      int count = lui.getEntryCount();
      if (count > max) {
        max = count;
      }
    }
    scaleEntryCounts(usageList, max);
    return new RelativeLabelUsageIterator(usageList);
  }
  
  
  
  
  
  private final ArrayList<WrappedLabelUsage> usageList;
  private final int count;
  private int index;
  
  private RelativeLabelUsageIterator(ArrayList<WrappedLabelUsage> usageList)
  {
    this.usageList = usageList;
    this.count = usageList.size();
    this.index = 0;
  }
  
  @Override
  public final boolean hasNext()
  {
    return this.index < this.count;
  }
  
  @Override
  public final LabelUsage next()
  {
    return nextLabelUsage();
  }
  
  @Override
  public final LabelUsage nextLabelUsage()
  {
    return this.usageList.get(this.index++);
  }

  @Override
  public LabelUsageIterator copy() {
    return new RelativeLabelUsageIterator(usageList);
  }
  
  @Override
  public final void reset()
  {
    this.index = 0;
  }
  
  @Override
  public final int size()
  {
    return this.count;
  }
  
  
  
}
