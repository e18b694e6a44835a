package core.traction.util.archive;

/**
 * One record stored in an archive file: the entry name is the record id, the entry data the
 * record content (UTF-8).
 */
public final class ArchiveEntry {
  private final String id;
  private final String content;

  public static ArchiveEntry newEntry(String id, String content) {
    return new ArchiveEntry(id, content);
  }

  private ArchiveEntry(String id, String content) {
    this.id = id;
    this.content = content;
  }

  public String getId() {
    return id;
  }

  public String getContent() {
    return content;
  }
}
