/*
 * Iterates a collection of references, yielding only those whose type code is in the filter set
 * and whose direction bits overlap the direction mask. It keeps a look-ahead: findNext stores the
 * next match at reset and after each next call, so hasNext only checks it for null. size and
 * isEmpty scan the whole collection with the same test on each call. The nested reclassification
 * subtype yields the same sequence, cast to Reclassification.
 */
package core.traction.db.sdk;

import com.bralatix.sdk.Reclassification;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.iter.AbstractReferenceIterator;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.iter.ReferenceIterator;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class DbReferenceIterator extends AbstractReferenceIterator
{

  final Set<ReferenceTypeCode> filter;

  final int direction;

  final Collection<? extends Reference> refs;

  private Iterator<? extends Reference> iter;

  private Reference next;

  private static final class DbReclassificationIterator extends DbReferenceIterator implements
    ReclassificationIterator
  {

    public DbReclassificationIterator(Set<ReferenceTypeCode> filter,
                                      int direction, Collection<? extends Reference> refs)
    {
      super(filter, direction, refs);
    }

    @Override
    public final ReclassificationIterator copy()
    {
      return new DbReclassificationIterator(filter, direction, refs);
    }

    @Override
    public final Reclassification next()
    {
      // A matching reference that is not a Reclassification makes this cast throw
      // ClassCastException; a null past the end passes through.
      return (Reclassification) super.next();
    }

    @Override
    public final Reclassification nextReclassification()
    {
      return next();
    }
  }

  public DbReferenceIterator(Set<ReferenceTypeCode> filter, int direction,
                             Collection<? extends Reference> refs)
  {
    this.filter = filter;
    this.direction = direction;
    this.refs = refs;
    // Primes the look-ahead; without it, hasNext would always report false.
    reset();
  }

  @Override
  public boolean hasNext()
  {
    return next != null;
  }

  @Override
  public Reference next()
  {
    Reference ret = next;

    next = findNext();
    // Past the end this returns null instead of throwing, because the stored look-ahead stays
    // null.
    return ret;
  }

  @Override
  public ReferenceIterator copy()
  {
    return new DbReferenceIterator(filter, direction, refs);
  }

  private Reference findNext()
  {
    Reference ret = null;
    while (iter.hasNext()) {
      Reference ref = iter.next();
      // Example: a reference with direction 1 matches mask 3, since 1 & 3 = 1, but is skipped
      // under mask 2, since 1 & 2 = 0.
      if (filter.contains(ref.getTypeCode()) && (ref.getDirection() & direction) != 0) {
        ret = ref;
        break;
      }
    }
    return ret;
  }

  @Override
  public int size()
  {
    // TODO cache
    int count = 0;
    // Counts by type code and direction, matching the references next() returns.
    for (Reference ref : refs) {
      if (filter.contains(ref.getTypeCode()) && (ref.getDirection() & direction) != 0) {
        ++count;
      }
    }
    return count;
  }

  @Override
  public boolean isEmpty()
  {
    // TODO this is correct and shortcuts, but never caches!
    return refs.isEmpty() || size() == 0;
  }

  @Override
  public void reset()
  {
    // Takes a fresh iterator from the collection, so reset restarts from the first match.
    iter = refs.iterator();
    next = findNext();
  }

  public final ReclassificationIterator asReclassificationIterator()
  {
    return new DbReclassificationIterator(filter, direction, refs);
  }

}
