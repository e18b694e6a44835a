/*
 * Wraps FileInfo objects as Solr ContentStream values and tracks every InputStream and Reader
 * opened through them, so that a single close call releases them all. get hands out a small inner
 * stream bound to this provider; its getStream and getReader go through the provider, which
 * creates a tracking list on first use, records the opened resource and throws IOException once
 * the provider is closed. The inner class rethrows that IOException unchecked as
 * TractionRuntimeException. close is idempotent and discards both lists.
 */
package com.bralatix.search.solr;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.util.FileUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.LinkedList;
import java.util.List;

import org.apache.solr.common.util.ContentStream;

public final class FileInfoContentStreamProvider implements Closeable {
  /**
   * Non-static, so each content stream reaches its provider's tracking lists and closed flag.
   */
  private final class FileInfoContentStream implements ContentStream {
    private final FileInfo file;

    private FileInfoContentStream(FileInfo file) {
      this.file = file;
    }

    public final String getName() {
      return file.getFilename();
    }

    public final String getSourceInfo() {
      return file.toString();
    }

    public final String getContentType() {
      return file.getContentType();
    }

    public final Long getSize() {
      return file.getByteSize();
    }

    public final InputStream getStream() {
      try {
        return getInputStream(file);
      } catch (IOException e) {
        // Also reached after the provider is closed, when checkOpenX throws "Closed".
        throw new TractionRuntimeException("Failed to open a stream for " + file, e);
      }
    }

    public final Reader getReader() {
      try {
        // The qualified this is required; an unqualified getReader call here would recurse into
        // this method.
        return FileInfoContentStreamProvider.this.getReader(file);
      } catch (IOException e) {
        throw new TractionRuntimeException("Failed to open a reader for " + file, e);
      }
    }
  }

  /**
   * Both lists stay null until the first stream or reader is opened.
   */
  private List<InputStream> streams = null;
  private List<Reader> readers = null;
  private boolean closed = false;

  public final ContentStream get(FileInfo file) {
    return new FileInfoContentStream(file);
  }

  @Override
  public final void close() {
    // Repeated calls return here, so tracked resources are closed only once.
    if (closed) {
      return;
    }
    if (streams != null) {
      for (InputStream stream : streams) {
        FileUtil.close(stream);
      }
      streams.clear();
      streams = null;
    }
    if (readers != null) {
      for (Reader reader : readers) {
        FileUtil.close(reader);
      }
      readers.clear();
      readers = null;
    }
    // From now on, opening through any content stream handed out earlier fails.
    closed = true;
  }

  private final InputStream getInputStream(FileInfo file) throws IOException {
    checkOpenX();
    if (streams == null) {
      streams = new LinkedList<>();
    }
    final InputStream ret = file.getInputStream();
    try {
      // If recording fails, the already opened stream is closed before rethrowing, so it is not
      // left open and untracked.
      streams.add(ret);
      return ret;
    } catch (Error | RuntimeException e) {
      FileUtil.close(ret);
      throw e;
    }
  }

  private final Reader getReader(FileInfo file) throws IOException {
    checkOpenX();
    if (readers == null) {
      readers = new LinkedList<>();
    }
    final Reader ret = file.getReader();
    try {
      readers.add(ret);
      return ret;
    } catch (Error | RuntimeException e) {
      FileUtil.close(ret);
      throw e;
    }
  }

  private final void checkOpenX() throws IOException {
    if (closed) {
      throw new IOException("Closed");
    }
  }
}
