/*
 * Applies the skip-to-start wrapper to page name iterators. It either skips a fixed offset or
 * skips past the page name whose id matches the previous chunk's last result id.
 */
package core.traction.sdk.iter;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.util.function.Consumer;
import java.util.function.Function;

/*
 * SkipToStartPageNameIterator
 * 
 * More or less like SkipToStartEntryIterator, but for the PageNameIterator.
 */
public final class SkipToStartPageNameIterator
    extends SkipToStartIterator<PageNameIterator,PageName>
    implements PageNameIterator
{
  
  
  public static final PageNameIterator getInstanceForOffset(PageNameIterator iter, int offset)
  {
    return new SkipToStartPageNameIterator(iter, offsetAdvanceConsumer(offset));
  }
  
  private static final Function<PageName,Long> PAGENAME_ID = pn -> pn.getId();
  
  public static final PageNameIterator getInstanceForPreviousChunkLastResultId(PageNameIterator iter,
      String lastResultId)
  {
    // The default Long.MIN_VALUE, like any negative id, fails the check below, and then iter is
    // returned unwrapped with no skipping.
    long lastResultNameId = NativeTypeConversion.stringToLong(lastResultId, Long.MIN_VALUE);
    if (lastResultNameId >= 0) {
      return new SkipToStartPageNameIterator(iter, 
          SkipToStartIterator.<PageName, Long>lastResultIdConsumer(lastResultNameId, PAGENAME_ID));
    }
    else {
      return iter;
    }
  }
  
  
  private SkipToStartPageNameIterator(PageNameIterator iter, Consumer<? super PageNameIterator> skipper)
  {
    super(iter, skipper);
  }

  @Override
  public final PageName nextPageName()
  {
    return this.next();
  }
  
  @Override
  public final PageNameIterator copy()
  {
    // Wraps a copy of the underlying iterator with the same skipper, and the new wrapper skips
    // again on its first use.
    return new SkipToStartPageNameIterator(this.iter.copy(), this.skipper);
  }
  
}
