package core.traction.util.archive;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Reads the entries of an archive file back, in the order they were written.
 */
public final class ArchiveInputStream implements Closeable {
  private final JarInputStream jar;

  ArchiveInputStream(InputStream in) throws IOException {
    this.jar = new JarInputStream(in);
  }

  /**
   * @return the next entry, or null at the end of the archive
   */
  public ArchiveEntry getNextArchiveEntry() throws IOException {
    JarEntry next = jar.getNextJarEntry();
    if (next == null) {
      return null;
    }
    String content = new String(jar.readAllBytes(), StandardCharsets.UTF_8);
    return ArchiveEntry.newEntry(next.getName(), content);
  }

  @Override
  public void close() throws IOException {
    jar.close();
  }
}
