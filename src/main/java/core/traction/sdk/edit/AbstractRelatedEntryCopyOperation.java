/*
 * Base for copy operations that pair a template entry with a new entry, holding both plus a
 * journal request fixed at construction. The static helper loads an entry by id with a clean
 * journal request from the context, and turns journal and authentication failures into a
 * MessageException that names the id.
 */
package core.traction.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;

public abstract class AbstractRelatedEntryCopyOperation implements RelatedEntryCopyOperation {
  /**
   * Only JournalException and AuthenticationException are wrapped; any other exception from the
   * journal passes through unchanged.
   */
  public static final Entry tryToLoadEntry(Context context, TractionId id) throws MessageException {
    try {
      return context.getJournal().getEntry(id, context.createCleanJournalRequest());
    } catch (JournalException | AuthenticationException e) {
      throw new MessageException("Failed to load the entry " + id, e);
    }
  }

  private final CJournalRequest jrequest;
  private final Entry templateEntry;
  private final Entry newEntry;

  protected AbstractRelatedEntryCopyOperation(CJournalRequest jrequest, Entry templateEntry,
      Entry newEntry) {
    this.jrequest = jrequest;
    this.templateEntry = templateEntry;
    this.newEntry = newEntry;
  }

  protected final CJournalRequest getJournalRequest() {
    // Subclasses get jrequest.copy() on each call rather than the stored request itself.
    return jrequest.copy();
  }

  @Override
  public final Entry getTemplateEntry() {
    return templateEntry;
  }

  @Override
  public final Entry getNewEntry() {
    return newEntry;
  }
}
