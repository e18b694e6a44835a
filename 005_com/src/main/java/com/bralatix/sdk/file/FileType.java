/*
 * Says whether a path must be a directory, a plain file, or either, with one predicate for the
 * SDK's File type and one for java.io.File per constant. checkQ answers with a boolean. checkX
 * throws an IOException whose message comes from the constant's MessageFormat.
 */
package com.bralatix.sdk.file;

import com.bralatix.sdk.props.GetProperty;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.function.Predicate;

public enum FileType {
  
  DIRECTORY(FileInfo::isDirectory, File::isDirectory, new MessageFormat("The file {0} is a file, not a directory.")),
  FILE(com.bralatix.sdk.File::isFile, File::isFile, new MessageFormat("The file {0} is a directory, not a file.")),
  /**
   * EITHER accepts everything, so checkX never reaches its "{0}" format.
   */
  EITHER(f -> true, f -> true, new MessageFormat("{0}"));
  
  private final Predicate<com.bralatix.sdk.File> fileTest;
  
  private final Predicate<File> javaFileTest;

  private final MessageFormat errorFormat;
  
  private FileType(Predicate<com.bralatix.sdk.File> fileTest, Predicate<File> javaFileTest) {
    this(fileTest, javaFileTest, null);
  }
  
  private FileType(Predicate<com.bralatix.sdk.File> fileTest, Predicate<File> javaFileTest, MessageFormat errorFormat) {
    this.fileTest = fileTest;
    this.javaFileTest = javaFileTest;
    this.errorFormat = errorFormat;
  }
  
  /**
   * Reads the "type" property and passes EITHER to the conversion as its default.
   */
  public static final FileType get(GetProperty config) {
    return (FileType) ObjectsUtil.enumFromString(FileType.class, config.getProperty("type"), EITHER);
  }
  
  public final boolean checkQ(com.bralatix.sdk.File file) {
    return fileTest.test(file);
  }

  public final void checkX(com.bralatix.sdk.File file) throws IOException {
    if (! fileTest.test(file)) {
      throw new IOException(errorMessage(file));
    }
  }
  
  public final boolean checkQ(File file) {
    return javaFileTest.test(file);
  }

  public final void checkX(File file) throws IOException {
    if (! javaFileTest.test(file)) {
      throw new IOException(errorMessage(file));
    }
  }

  /**
   * The method reference resolves to the java.io.File overload of checkQ, because
   * FileFilter.accept takes a java.io.File.
   */
  public final FileFilter asFileFilter() {
    return this::checkQ;
  }
  
  /**
   * The file's text, with "?" as the fallback, fills {0}. For DIRECTORY and a file that prints as
   * x, the message is "The file x is a file, not a directory."
   */
  private final String errorMessage(Object file) {
    return errorFormat.format(new String[] { ObjectsUtil.safeToString(file, "?") });
  }
  
}
