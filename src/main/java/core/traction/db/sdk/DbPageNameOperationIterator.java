/*
 * Walks a list of stored name operations by index and wraps each one through
 * DbPageNameOperation.create. A mode forced at construction applies to every element. Otherwise
 * each element gets DRAFT or PUBLISH depending on whether the request is in draft preview for the
 * project of that operation's primary name. The typed next methods only cast next(), so they throw
 * ClassCastException when the operation at the cursor is of another kind.
 */
package core.traction.db.sdk;

import com.bralatix.sdk.AddPageName;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.RemovePageName;
import com.bralatix.sdk.RenamePageName;
import com.bralatix.sdk.iter.AddPageNameIterator;
import com.bralatix.sdk.iter.GenericTractionIterator;
import com.bralatix.sdk.iter.PageNameOperationIterator;
import com.bralatix.sdk.iter.RemovePageNameIterator;
import com.bralatix.sdk.iter.RenamePageNameIterator;

import core.traction.db.atom.DbProject;
import core.traction.db.jpa.JpaNameOperation;
import core.traction.db.jpa.JpaProject;

import java.util.List;
import java.util.NoSuchElementException;

import tsi.sdk.JournalRequest_;

public final class DbPageNameOperationIterator extends GenericTractionIterator<PageNameOperation>
  implements PageNameOperationIterator, AddPageNameIterator, RemovePageNameIterator, RenamePageNameIterator
{
  private final List<JpaNameOperation> ops;
  private final JournalRequest_ jreq;
  private int curindex = 0;
  private final ModerationMode mode;

  public DbPageNameOperationIterator(
                                     List<JpaNameOperation> ops, CJournalRequest jrequest, ModerationMode mode)
  {
    this.ops = ops;
    // The request must be a JournalRequest_; any other CJournalRequest implementation fails here
    // with ClassCastException.
    jreq = (JournalRequest_) jrequest;
    this.mode = mode;
    reset();
  }

  @Override
  public final PageNameOperation next()
  {
    if (hasNext()) {
      // The index advances before wrapping, so if create throws, that element is still skipped on
      // the next call.
      JpaNameOperation op = ops.get(curindex++);

      JpaProject jpaProject = op.getPrimaryName().getProject();

      final ModerationMode curMode;
      if (mode != null) {
        // go with whatever is forced
        curMode = mode;
      } else {
        // otherwise derive the mode from the request's draft preview setting
        curMode = jreq.isDraftPreviewMode(DbProject.forJpaProject(jpaProject), null) ?
          ModerationMode.DRAFT
          : ModerationMode.PUBLISH;
      }

      return DbPageNameOperation.create(op, jreq, curMode);

    } else {
      // Reading past the end throws instead of returning null.
      throw new NoSuchElementException();
    }
  }

  @Override
  public final PageNameOperationIterator copy()
  {
    // The copy shares the same list but starts again at index 0, because the constructor calls
    // reset.
    return new DbPageNameOperationIterator(ops, jreq, mode);
  }

  @Override
  public final AddPageName nextAddPageName()
  {
    return (AddPageName) next();
  }

  public final RemovePageName nextRemovePageName()
  {
    return (RemovePageName) next();
  }

  public final RenamePageName nextRenamePageName()
  {
    return (RenamePageName) next();
  }

  @Override
  public final boolean hasNext()
  {
    return curindex < ops.size();
  }

  @Override
  public final int size()
  {
    return ops.size();
  }

  @Override
  public final boolean isEmpty()
  {
    return ops.isEmpty();
  }

  @Override
  public final void reset()
  {
    curindex = 0;
  }

}
