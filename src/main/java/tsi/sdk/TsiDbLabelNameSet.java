/*
 * Supplies AbstractStringLabelNameSet with the raw label names for a project and type prefix, read
 * from tsiDb.Meta and filtered by active status. The stream form wraps the list form, so both read
 * the store on each call.
 */
package tsi.sdk;

import com.bralatix.sdk.util.ActiveStatusFilter;

import core.traction.journal.atom.Project_;
import core.traction.sdk.AbstractStringLabelNameSet;

import java.util.List;
import java.util.stream.Stream;

import tsi.tsiDb;

public final class TsiDbLabelNameSet extends AbstractStringLabelNameSet
{
  public TsiDbLabelNameSet (Context_ ctx, Project_ proj, String typePrefix)
  {
    super (ctx, proj, typePrefix);
  }

  @Override
  protected final Stream<String> rawLabelNames (ActiveStatusFilter statusFilter)
  {
    return getRawLabelNames (statusFilter).stream();
  }

  @Override
  protected final List<String> getRawLabelNames (ActiveStatusFilter statusFilter)
  {
    return tsiDb.Meta.getList (typePrefix, project.getId(), 0, statusFilter);
  }
}
