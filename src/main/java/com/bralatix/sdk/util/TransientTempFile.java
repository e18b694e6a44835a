/*
 * Wraps a system temp file with its raw file output stream and an SDK TractionOutputStream built
 * on that stream. The create method does not throw; on failure it releases whatever it had opened,
 * removes the file and returns an invalid instance that holds the exception.
 * createOrThrowException turns that failure into a thrown exception instead. Callers write through
 * getTractionOutputStream and later read the file back, size it, move it or delete it.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.FileData;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.lang3.exception.ExceptionUtils;

public final class TransientTempFile implements Closeable, Flushable {

  private final File tempFile;
  private final OutputStream tempFileOutput;
  private final TractionOutputStream tempFileTractionOutput;
  private final Exception xcp;

  public static final TransientTempFile createOrThrowException(
      Context context, String prefix, String extension) 
          throws IOException, RuntimeException, TractionRuntimeException {
    final TransientTempFile ret = create(context, prefix, extension);
    if (ret.isValid()) {
      return ret;
    }
    final Exception xcp = ret.getException();
    // Unwraps to the innermost cause so that an IOException wrapped by another layer is rethrown
    // as itself; when no cause is found, the exception itself is used.
    Throwable rootCause = ExceptionUtils.getRootCause(xcp);
    if (rootCause == null)
    {
      rootCause = xcp;
    }
    
    if (rootCause instanceof IOException)
    {
      throw (IOException)rootCause;
    }
    if (rootCause instanceof RuntimeException) 
    {
      throw (RuntimeException)rootCause;
    }
    // Checked exceptions other than IOException are wrapped, and the wrapper keeps the original
    // exception rather than its root cause.
    throw new TractionRuntimeException(xcp);
  }

  public static final TransientTempFile create(Context context, 
      String prefix, String suffix) {
    File tempFile = null;
    FileOutputStream tempFileOutput = null;
    Exception xcp = null;
    try {
      tempFile = FileUtil.createSystemTempFile(prefix,suffix);
      tempFileOutput = new FileOutputStream(tempFile);
      // The return sits inside the try, so the cleanup in catch runs only on failure, including a
      // failure while building the Traction stream.
      return create(context, tempFile, tempFileOutput);
    } catch (Exception e) {
      xcp = e;
      // clean up whatever was created before the failure
      FileUtil.close(tempFileOutput);
      FileUtil.deleteOrDeleteOnExit(tempFile);
    }
    // Failed
    return createInvalid(xcp);
  }

  private static final TransientTempFile create(Context context,
      File tempFile, FileOutputStream tempFileOutput) {
    return new TransientTempFile(tempFile,
        tempFileOutput, context.getSdkFactory()
        .createOutputStream(tempFileOutput), null);
  }

  private static final TransientTempFile createInvalid(Exception xcp) {
    return new TransientTempFile(null, null, null, xcp);
  }

  private TransientTempFile(File tempFile, FileOutputStream tempFileOutput,
      TractionOutputStream tempFileTractionOutput, Exception xcp) {
    this.tempFile = tempFile;
    this.tempFileOutput = tempFileOutput;
    this.tempFileTractionOutput = tempFileTractionOutput;
    this.xcp = xcp;
  }

  public final boolean isValid() {
    // Validity depends only on tempFile; an invalid instance has every field null except the
    // exception.
    return (tempFile != null);
  }

  @Override
  public final void close() {
    // The outer stream is closed before the file stream it writes into.
    FileUtil.close(tempFileTractionOutput);
    FileUtil.close(tempFileOutput);
  }

  public final void delete() {
    close();
    // The file is closed first so that no open stream of this object still holds it during
    // deletion.
    FileUtil.deleteOrDeleteOnExit(tempFile);
  }

  @Override
  public final void flush() {
    FileUtil.flush(tempFileTractionOutput);
    FileUtil.flush(tempFileOutput);
  }

  public final TractionOutputStream getTractionOutputStream() {
    return tempFileTractionOutput;
  }

  public final InputStream getInputStream() throws IOException {
    return new FileInputStream(tempFile);
  }

  public final Exception getException() {
    return xcp;
  }

  @Override
  public final String toString() {
    return "temporary file " + tempFile;
  }

  public final long getByteSize() {
    return tempFile.length();
  }

  public final FileData getFileData() {
    FileData fileData = new FileData();
    fileData.localfname = tempFile.getPath();
    return fileData;
  }

  public final File move(File destination) throws IOException {
    final File newLocation;
    // For a directory /out and a temp file named abc.tmp, the target is /out/abc.tmp; otherwise
    // destination is used as the exact target path.
    if (destination.isDirectory()) {
      newLocation = new File(destination, tempFile.getName());
    } else {
      newLocation = destination;
    }
    FileUtil.move(tempFile, newLocation);
    return newLocation;
  }

}
