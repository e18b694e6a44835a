package core.traction.util.archive;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A jar file holding archived journal records. Writing replaces the file's content; the streams
 * handed out are closed by {@link #close()} if their users have not closed them.
 */
public final class ArchiveFile implements Closeable {
  private final File file;
  private final List<Closeable> opened = new ArrayList<Closeable>();

  public ArchiveFile(File file) {
    this.file = file;
  }

  public ArchiveOutputStream getOutputStream() throws IOException {
    ArchiveOutputStream out = new ArchiveOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    opened.add(out);
    return out;
  }

  public ArchiveInputStream getInputStream() throws IOException {
    ArchiveInputStream in = new ArchiveInputStream(new BufferedInputStream(new FileInputStream(file)));
    opened.add(in);
    return in;
  }

  @Override
  public void close() throws IOException {
    // Closing an already closed jar stream does nothing, so streams closed by their users are safe here.
    for (Closeable c : opened) {
      c.close();
    }
    opened.clear();
  }
}
