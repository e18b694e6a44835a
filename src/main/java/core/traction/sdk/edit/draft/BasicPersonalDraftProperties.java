/*
 * Holds an immutable snapshot of three values from a private draft record, its ID, last-modified
 * date and auto-save flag, taken once in getInstance.
 */
package core.traction.sdk.edit.draft;

import core.traction.journal.record.PrivateDraftRecord;

import java.util.Date;

public final class BasicPersonalDraftProperties {

  public static final BasicPersonalDraftProperties getInstance(PrivateDraftRecord record) {
    return new BasicPersonalDraftProperties(record.getId(), record.getLastModified(), record.isAutoSave());
  }

  private final String id;
  private final Date lastModified;
  private final boolean autoSave;

  private BasicPersonalDraftProperties(String id, Date lastModified, boolean autoSave) {
    this.id = id;
    this.lastModified = lastModified;
    this.autoSave = autoSave;
  }

  /**
   * {@link PrivateDraftRecord#getId() : PrivateDraftRecord.getId()}
   */
  public final String getId() {
    return id;
  }

  /**
   * {@link PrivateDraftRecord#getLastModified() : PrivateDraftRecord.getLastModified()}
   */
  public final Date getLastModified() {
    return lastModified;
  }

  /**
   * {@link PrivateDraftRecord#isAutoSave() : PrivateDraftRecord.isAutoSave()}
   */
  public final boolean isAutoSave() {
    return autoSave;
  }

  /**
   * Formats as "[id / auto / date]" or "[id / manual / date]", e.g. "[d1 / manual / null]" when no
   * date is held.
   */
  @Override
  public final String toString() {
    var ret = new StringBuilder();
    ret.append("[");
    ret.append(id);
    ret.append(" / ");
    ret.append(autoSave ? "auto" : "manual");
    ret.append(" / ");
    ret.append(lastModified);
    ret.append("]");
    return ret.toString();
  }
}
