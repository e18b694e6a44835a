package core.traction.sdk.edit;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.RequestedTemplate;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.log.Debug;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Copies the entries related to a template entry for the new entry made from it, as a
 * {@link RelatedEntryCopyOperation} says: each related entry is copied into the new entry's project
 * (and changed by the operation before it is posted); then the new entry and every copy are offered
 * to the operation for an edit that replaces ids of copied entries by the ids of their copies.
 */
public final class RelatedEntryCopier {

  public static final RelatedEntryCopier createInstance(Context context, RelatedEntryCopyOperation operation) {
    return new RelatedEntryCopier(context, operation);
  }

  private final Context context;
  private final RelatedEntryCopyOperation operation;

  private RelatedEntryCopier(Context context, RelatedEntryCopyOperation operation) {
    this.context = context;
    this.operation = operation;
  }

  public final void run() {
    final Entry templateEntry = operation.getTemplateEntry();
    final Entry newEntry = operation.getNewEntry();
    final Project project = newEntry.getTractionId().getProject();

    // Keyed by original ids; the template maps to the new entry.
    final Map<TractionId, TractionId> existingId2copyId = new LinkedHashMap<TractionId, TractionId>();
    existingId2copyId.put(templateEntry.getTractionId().getOriginal(), newEntry.getTractionId().getOriginal());

    final EntryIterator related = operation.getRelatedEntriesToCopy(templateEntry);
    while (related.hasNext()) {
      final Entry source = related.next();
      try {
        final NewEntry copy = context.getSdkFactory().createNewEntryFromEntry(project,
            RequestedTemplate.getInstance(context, source.getTractionId(), false));
        operation.modify(copy);
        copy.submit();
        final TractionId copyId = copy.getNewRecordId();
        existingId2copyId.put(source.getTractionId().getOriginal(), copyId);
        operation.onSuccess(source, copyId);
      } catch (Exception e) {
        operation.onFailure(source, e);
      }
    }

    // The copies may refer to each other (and the new entry to them) by the ids of the entries
    // they were copied from.
    for (final TractionId copyId : existingId2copyId.values()) {
      try {
        final NewEdit edit = context.getSdkFactory().createNewEntryEdit(copyId);
        if (operation.modifyEdit(edit, existingId2copyId)) {
          edit.submit();
        }
      } catch (Exception e) {
        Debug.logWarning(Debug.forms, e, "Failed to update the copied entry " + copyId + " for the ids of the other copies");
      }
    }
  }

  @Override
  public final String toString() {
    return "RelatedEntryCopier:{" + operation + "}";
  }
}
