package core.traction.util.archive;

/**
 * One journal record to be archived: its record id and its content (the record's string form).
 */
public class ArchiveRecord {
  public final String id;
  public final String content;

  public ArchiveRecord(String id, String content) {
    this.id = id;
    this.content = content;
  }
}
