package com.bralatix.sdk.file;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.util.JavaFileUtil;

import org.apache.commons.lang3.StringUtils;

/** Metadata about a file that can be represented by String and int values. */
public interface IFileData 
{

  /**
   * Null on either side makes this a no-op.
   */
  static void copy(IFileData source, IFileData destination) {
    if (source == null || destination == null) {
      return;
    }
    destination.setFilename(source.getFilename());
    destination.setDescription(source.getDescription());
    // Content type is set before the resource path and the other fields. Copying only these
    // setters leaves out any custom metadata handled by setMissingMutableMetadata.
    destination.setContentType(source.getContentType());
    destination.setFileResourcePath(source.getFileResourcePath());
    destination.setReferenceToPersistedFile(source.isReferenceToPersistedFile());
    destination.setNumber(source.getNumber());
    destination.setContentId(source.getContentId());
    destination.setContentLocation(source.getContentLocation());
    destination.setContentBase(source.getContentBase());
  }

  String getFilename();

  void setFilename(String fileName);

  String getFileResourcePath();

  void setFileResourcePath(String localFileName);

  String getDescription();

  void setDescription(String description);

  String getContentType();

  void setContentType(String contentType);

  int getNumber();

  void setNumber(int number);

  boolean isReferenceToPersistedFile();

  void setReferenceToPersistedFile(boolean isReference);

  String getContentId();

  void setContentId(String contentId);

  String getContentLocation();

  void setContentLocation(String contentLocation);

  String getContentBase();

  void setContentBase(String contentBase);

  // Don't throw an exception.  Instead modify the filename if possible.
  default void ensureValidFilename() {
    // Reads the content type while rewriting the name. Passing null for the second argument means
    // a fallback name is not supplied here.
    setFilename(JavaFileUtil.getMinimallyValidFileName(getFilename(), null, getContentType()));
  }

  default boolean hasValidFileName() {
    return JavaFileUtil.isMinimallyValidFileName(getFilename());
  }

  default String getExtension() {
    return JavaFileUtil.getExtension(getFilename(), null);
  }

  /**
   * Sets the "extension" portion of the filename to the given {@code ext}, or
   * removes the extension from {@code filename} if {@code ext} is blank.
   * 
   * @see JavaFileUtil#stripExtension(String)
   * @see JavaFileUtil#getExtension(String, String)
   */
  default void setExtension(String ext) {
    // Strips first, so an existing extension is replaced rather than appended to: "a.txt" with
    // "pdf" yields "a.pdf".
    final String namePart = JavaFileUtil.stripExtension(getFilename());
    if (StringUtils.isBlank(ext)) {
      setFilename(namePart);
    } else {
      // The joined name is passed through validation again, so the result may differ from namePart
      // + "." + ext.
      setFilename(JavaFileUtil.getMinimallyValidFileName(namePart + "." + ext, null, getContentType()));
    }
  }

  /**
   * Returns {@code true} if this file looks like it's an image based on
   * {@linkplain #getExtension() its extension} and its MIME type.
   * 
   * @see AbstractFile#appearsToBeImage(String, String)
   */
  default boolean appearsToBeImage() {
    return AbstractFile.appearsToBeImage(getExtension(), getContentType());
  }

  /**
   * Copies missing custom file properties from the given {@code metadata} to this
   * instance.
   */
  void setMissingMutableMetadata(IFileData metadata);

}
