/*
 * Reorders an entry's child references by the id list saved in its "edit_children" property and
 * serves them from a list-backed iterator. create drains the given iterator, sorts what it
 * collected with ChildOrder and wraps the result. When there are no references or no saved order,
 * it returns the original iterator, reset.
 */
package tsi.sdk;

import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.iter.AbstractReferenceIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.util.ArrayList;
import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

public class SdkParentReferenceIterator extends AbstractReferenceIterator
{
  /**
   * Use child entry ordering data if present.
   */
  public static final ReferenceIterator create(Entry_ entry, ReferenceIterator refs, JournalRequest_ jreq)
  {
    // Rewinds first so the emptiness check and the drain below see every reference, even if the
    // caller already read some.
    refs.reset();
    if (refs.hasNext() == false)
      return refs;

    // Check for modified order.
    String children = entry.getProperties().getProperty("edit_children");
    if (StringUtils.isEmpty(children))
      return refs;

    ArrayList<String> childlist = new ArrayList<String>();
    NativeTypeConversion.string2list(children, childlist);

    // Entries that do not parse as a long become -1, so they match only a reference whose fqid is
    // -1.
    long[] fqids = new long[childlist.size()];
    for (int i = 0; i < fqids.length; ++i)
      fqids[i] = NativeTypeConversion.string2long(childlist.get(i), -1L);

    ArrayList<Reference> list = new ArrayList<Reference>();
    while (refs.hasNext())
      list.add(refs.next());

    list.sort(new ChildOrder(list, fqids));
    return new SdkParentReferenceIterator(refs.getMainType(), list);
  }

  public SdkParentReferenceIterator(ReferenceType mainType, ArrayList<Reference> refs)
  {
    this.refs = refs;
    this.curindex = 0;
    setMainType(mainType);
    reset();
  }

  @Override
  public boolean hasNext()
  {
    return curindex < refs.size();
  }

  @Override
  public Reference next()
  {
    return nextReference();
  }

  @Override
  public Reference nextReference()
  {
    Reference ret = null;
    // Returns null rather than throwing once the list is exhausted.
    if (curindex < refs.size())
      ret = refs.get(curindex++);
    return ret;
  }

  @Override
  public ReferenceIterator copy()
  {
    // The copy shares the same list but has its own cursor, starting at 0.
    return new SdkParentReferenceIterator(getMainType(), refs);
  }
  @Override
  public int size()
  {
    return refs.size();
  }

  @Override
  public boolean isEmpty()
  {
    return refs.isEmpty();
  }

  @Override
  public void reset()
  {
    this.curindex = 0;
  }

  //======= ChildOrder ============================================================================================================================

  private static final class ChildOrder implements Comparator<Reference>
  {
    private final ArrayList<Reference> list;
    private final long[] fqids;

    public ChildOrder(ArrayList<Reference> cur, long[] fqids)
    {
      // Copied because list.sort rearranges the caller's list while sorting, and indexOfRef needs
      // the incoming order.
      this.list = new ArrayList<Reference>(cur);
      this.fqids = fqids;
    }

    private int indexOfFqid(Reference ref)
    {
      long fqid = ref.getTractionId().getFqid();
      for (int i = 0; i < this.fqids.length; ++i)
      {
        if (fqid == this.fqids[i])
          return i;
      }
      // Unlisted references sort after listed ones: indices 2 and MAX_VALUE give a negative
      // difference, so the listed one comes first. With a duplicate id, its first position wins.
      return Integer.MAX_VALUE;
    }

    private int indexOfRef(Reference ref)
    {
      for (int i = 0; i < this.list.size(); ++i)
      {
        if (ref == this.list.get(i))
          return i;
      }
      return Integer.MAX_VALUE;
    }

    @Override
    public int compare(Reference first, Reference second)
    {
      int ia = indexOfFqid(first);
      int ib = indexOfFqid(second);

      // When neither reference is listed, their incoming order is kept by comparing positions in
      // the copy, matched by identity rather than equals.
      if (ia == Integer.MAX_VALUE && ib == Integer.MAX_VALUE)
      {
        ia = indexOfRef(first);
        ib = indexOfRef(second);
        return ia - ib;
      }
      return ia - ib;
    }
  }

  //======= Members ===============================================================================================================================

  private final ArrayList<Reference> refs;
  private int curindex;
}
