package core.traction.sdk.edit;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.iter.EntryIterator;

import java.util.Map;

/**
 * Describes how the entries related to a template entry are copied for a new entry made from that
 * template: which entries to copy, how to change each copy before it is posted, and how to fix the
 * copies afterwards once the ids of all copies are known.
 */
public interface RelatedEntryCopyOperation {

  /**
   * @return the entry the new entry was made from
   */
  Entry getTemplateEntry();

  /**
   * @return the new entry the copies belong to
   */
  Entry getNewEntry();

  /**
   * @return the entries related to the source entry that are to be copied
   */
  EntryIterator getRelatedEntriesToCopy(Entry sourceEntry);

  /**
   * Changes a copy before it is posted.
   */
  void modify(NewEntry copy);

  /**
   * Changes an edit of a copy, made after all copies are posted, e.g. to replace ids of copied
   * entries by the ids of their copies.
   *
   * @param existingId2copyId the id of each copied entry, mapped to the id of its copy
   * @return true if the edit was changed and is to be submitted
   */
  boolean modifyEdit(NewEdit edit, Map<TractionId, TractionId> existingId2copyId);

  void onSuccess(Entry sourceEntry, TractionId newEntryId);

  void onFailure(Entry sourceEntry, Exception error);
}
