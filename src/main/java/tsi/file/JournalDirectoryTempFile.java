package tsi.file;

import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.file.AbstractTempFile;
import core.traction.sdk.file.HasLocalFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Objects;

import tsi.admin.AbstractSingleFolderJournalInfo;
import tsi.admin.ServerAdmin;

/** 
 *  An {@link AbstractTempFile} wrapping a file in the {@code db/drafts} subfolder of the journal folder.
 */
public final class JournalDirectoryTempFile extends AbstractTempFile implements HasLocalFile
{

  /*======================================================
   * CONVERTER METHODS - FROM WRAPPER STRING TO FILE DATA/LOCAL FILE 
  ======================================================*/

  /**
   *  @param  filePath  A journal-relative filesystem path, starting with {@code /}, to the local file being requested.
   *  @return The resolved local file object.
   */
  private static final File getRequestedLocalTempFile(String filePath)
  {
    return ((AbstractSingleFolderJournalInfo)ServerAdmin.getJournalInfo()).files()
        .getRequestedLocalTempFile(filePath);
  }

  /**
   *  @param  filePath  A path to a file in the Traction {@code files/db/drafts} directory,
   *  either a {@link File#getAbsolutePath absolute}, {@link File#getCanonicalPath canonical} or a
   *  {@link File#getPath logical path}.
   *  
   *  @return The same path, but corrected to be relative to the generic journal database drafts dir
   *  (for example, {@code /db/drafts/Blank.txt}),
   *  suitable to be used as a {@link FileData#getFileResourcePath()} value.
   */
  private static final String getGenericLocalFilePath(String filePath)
  {
    // Only the bare file name survives, so any directory in the input is discarded; for example,
    // "files/db/drafts/sub/Blank.txt" becomes "/db/drafts/Blank.txt". Files in nested folders
    // therefore cannot be addressed through this class.
    return "/db/drafts/" + JavaFileUtil.stripPath(filePath);
  }
  
  /**
   *  Creates a copy of the specified file data whose file resource path is rewritten
   *  to the generic drafts-relative form expected by this class.
   */
  private static final FileData getFixedFileData(IFileData metadata)
  {
    // The copy is modified rather than the caller's metadata, so the caller's resource path is
    // left untouched.
    FileData fixed = FileData.createCopy(metadata);
    fixed.setFileResourcePath(getGenericLocalFilePath(fixed.getFileResourcePath()));
    return fixed;
  }
  
  // ============= CONSTRUCTOR ===============
  
  /**
   *  Public factory method - instantiates a JournalDirectoryTempFile from a {@link FileData} metadata instance. 
   * 
   *  @param  metadata    Provides the file name of a local file contained directly within the journal
   *  drafts directory.
   */
  public static final JournalDirectoryTempFile createInstance(IFileData metadata, boolean enforceSizeLimit)
  {
    // The path is normalized before the parent constructor sees it, so every instance holds the
    // generic drafts-relative form that getLocalFile resolves.
    return new JournalDirectoryTempFile(getFixedFileData(metadata), enforceSizeLimit);
  }
  
  /** 
   *  Private constructor - just passes its parameters along to the parent constructor.
   */
  private JournalDirectoryTempFile(IFileData metadata, boolean enforceSizeLimit)
  {
    super(metadata, enforceSizeLimit);
  }

  /*======================================================
   * IMPLEMENTATIONS OF INHERITED TEMPFILE, LOCALFILE AND OTHER ABSTRACT METHODS 
  ======================================================*/

  /** 
   *  Compares the local files of the two wrappers,
   *  rather than confirming that the two wrapper-level path strings are identical.
   */
  @Override
  public final boolean equals(Object other)
  {
    if (other instanceof JournalDirectoryTempFile otherFile)
    {
      // Equality goes through the resolved local file, so two instances whose resource paths
      // differ only in the form they were supplied in compare equal.
      return getLocalFile().equals(otherFile.getLocalFile());
    }
    return false;
  }

  @Override
  public final int hashCode()
  {
    // The hashcode must always be consistent with the equals comparison
    return Objects.hash(getLocalFile());
  }

  /**
   *  Overridden to test whether the corresponding local file
   *  is readable (using {@link JavaFileUtil#isValidFileForRead}).
   */
  @Override
  public final boolean isValid()
  {
    // Readability is checked on every call rather than cached, so a file deleted or replaced on
    // disk is reflected at once.
    if (JavaFileUtil.isValidFileForRead(getLocalFile())) return true;
    return false;
  }

  /**
   *  Overridden to provide the file's resource path for the human-readable string representation of the
   *  wrapper.
   */
  @Override
  protected final String getToStringIdentifier()
  {
    return getFileResourcePath();
  }

  @Override
  protected final void doMove(File effectiveDestination) throws IOException
  {
    JavaFileUtil.move(getLocalFile(), effectiveDestination);
  }

  @Override
  protected final void doDelete() throws IOException
  {
    File file = getLocalFile();
    // A file that cannot be removed immediately may be scheduled for deletion at exit; only an
    // outright failure status becomes an IOException.
    JavaFileUtil.DeleteRequestStatus result = JavaFileUtil.deleteOrDeleteOnExit(file);
    if (result.failed())
    {
      throw new IOException("The file " + file + " could not be deleted (" + result + ")");
    }
  }

  /**
   *  The file is written directly on disk, so there is no implicit persistence operation to perform.
   */
  @Override
  protected final void doSave()
    throws IOException
  {
    // Does nothing
  }

  /*======================================================
   * IMPLEMENTATION OF HASLOCALFILE METHODS
  ======================================================*/

  @Override
  public final boolean exists()
  {
    File localFile = getLocalFile();
    try
    {
      return localFile.exists();
    }
    catch (SecurityException e)
    {
      // A security manager denying access is reported as "does not exist" rather than propagated,
      // so callers never see the exception.
      Debug.logWarning(Debug.file, e, "Unexpected error checking whether temporary file "
          + localFile + " exists");
      return false;
    }
  }

  /**
   *  {@inheritDoc}
   * 
   *  <p>Implemented for this class to return the server-relative path
   *  (e.g. {@code /db/drafts/SomeFile.txt}) to the temp file requested.
   */
  @Override
  public final String getTempFilePath()
  {
    return getFileResourcePath();
  }

  @Override
  public final Date getLastModified()
  {
    // File.lastModified returns 0 for a missing file, which yields the epoch date rather than
    // null.
    return new Date(getLocalFile().lastModified());
  }

  /**
   *  Overridden to read the size directly from the local file, so changes
   *  made to it elsewhere are reflected.
   */
  @Override
  public final long getByteSize()
  {
    // File.length returns 0 for a missing file, so a zero size does not prove the file exists.
    return getLocalFile().length();
  }

  /*======================================================
   * IMPLEMENTATION OF LOCALFILE METHODS
  ======================================================*/

  @Override
  public final File getLocalFile()
  {
    // The local file is resolved afresh from the resource path on each call, so after a rename or
    // path change every method follows the new file without holding a File reference.
    return getRequestedLocalTempFile(getFileResourcePath());
  }

  @Override
  protected final InputStream createRealInputStream()
      throws IOException
  {
    return JavaFileUtil.getBufferedInputStream(getLocalFile());
  }

  @Override
  protected final OutputStream createRealOutputStream()
      throws IOException
  {
    return JavaFileUtil.getBufferedOutputStream(getLocalFile());
  }

  @Override
  protected final void onRealOutputStreamClosed()
  {
    // Nothing to do
  }
  
  @Override
  protected final void doChangeLocalFileName(String fileName)
      throws IOException
  {
    File oldFile = getLocalFile();
    File containingDirectory = oldFile.getParentFile();
    // The renamed file stays in the same directory as the old one; only the name changes.
    File newFile = new File(containingDirectory, fileName);
    JavaFileUtil.move(oldFile, newFile);
    // The resource path is updated only after the move succeeds; if the move throws, the path
    // still names the old file.
    setFileResourcePath(getGenericLocalFilePath(newFile.getPath()));
  }

}
