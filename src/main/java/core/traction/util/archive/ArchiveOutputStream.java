package core.traction.util.archive;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Writes archive entries into a jar file, one jar entry per record. Starting a new entry closes
 * the previous one.
 */
public final class ArchiveOutputStream implements Closeable {
  private final JarOutputStream jar;

  ArchiveOutputStream(OutputStream out) throws IOException {
    this.jar = new JarOutputStream(out);
  }

  public void putNextEntry(ArchiveEntry entry) throws IOException {
    jar.putNextEntry(new JarEntry(entry.getId()));
    jar.write(entry.getContent().getBytes(StandardCharsets.UTF_8));
  }

  public void closeEntry() throws IOException {
    jar.closeEntry();
  }

  @Override
  public void close() throws IOException {
    jar.close();
  }
}
