package com.bralatix.sdk.util;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.file.ComputedFileCollectionStats;
import com.bralatix.sdk.file.FileCollectionStats;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.FileLoadFailedException;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.iter.FileIterator;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

public final class FileUtil {

  /**
   * Private constructor to indicate that the class cannot be instantiated.
   */
  private FileUtil() {

  }

  /**
   * @param context
   * @param fileDataListSerialization
   * @return a collection of {@link FileData} objects from the provided serialized list
   * that could not be deleted
   * @see ComplexPropertyList#getListFromSerialization(String, Class)
   */
  public static final Collection<FileData> deleteTemporaryFiles(final Context context,
                                                                final String fileDataListSerialization) {
    return deleteTemporaryFiles(context, ComplexPropertyList.getListFromSerialization(fileDataListSerialization, FileData.class));
  }

  /**
   * @param context
   * @param files
   * @return a collection of {@link FileData} objects that were not deleted
   */
  public final static Collection<FileData> deleteTemporaryFiles(final Context context,
                                                                final Collection<FileData> files) {
    // A null or empty input gives an empty list rather than a failure.
    if (CollectionsUtil.isNullOrEmpty(files)) {
      return Collections.emptyList();
    }
    final List<FileData> undeleted = new ArrayList<>();
    for (final FileData metadata : files) {
      // verify that FileData object isn't a reference to a previously created file
      if (metadata == null || metadata.isReferenceToPersistedFile()) {
        undeleted.add(metadata);
        continue;
      }
      final TempFile tempFile = context.getSdkFactory().getExistingTempFile(metadata);
      if (!deleteTemporaryFile(tempFile)) {
        undeleted.add(metadata);
      }
    }
    return undeleted;
  }

  /**
   * @param context
   * @return a collection of {@link TempFile}s in the current request that could not be deleted
   */
  public final static Collection<TempFile> deleteTemporaryFiles(final Context context) {
    // Deletes the temporary files attached to the current request.
    return deleteTemporaryFiles(context.getRequest().getFiles());
  }

  /**
   * @param tempFiles
   * @return a collection of {@link TempFile}s that could not be deleted
   */
  public final static Collection<TempFile> deleteTemporaryFiles(final Collection<? extends TempFile> tempFiles) {
    final List<TempFile> undeleted = new ArrayList<>();
    for (final TempFile tempFile : tempFiles) {
      if (!deleteTemporaryFile(tempFile)) {
        undeleted.add(tempFile);
      }
    }
    return undeleted;
  }

  /**
   * @param tempFile
   * @return whether the provided file was successfully deleted
   */
  public final static boolean deleteTemporaryFile(final TempFile tempFile) {
    // A missing or already-gone file counts as not deleted, so it is reported among the undeleted.
    if (tempFile == null || !tempFile.exists()) {
      return false;
    }
    if (tempFile.delete()) {
      Debug.io.println("Deleted temporary file ", tempFile);
      return true;
    }
    Debug.io.println("Unable to delete file ", tempFile);
    return false;
  }

  /**
   * @param files
   * @return a list of {@link FileData}s retrieved from the {@link FileInfo} list
   */
  public static List<FileData> getFileDataFromFileInfo(final List<? extends FileInfo> files) {
    if (CollectionsUtil.isNullOrEmpty(files)) {
      return Collections.emptyList();
    }
    // Keeps the input order, one FileData for each FileInfo.
    return files.stream()
               .map(FileInfo::getFileData)
               .collect(Collectors.toList());

  }

  /**
   * @param context
   * @param defaultPath
   * @return the file path from the request, or the provided default if no path found
   */
  public static final String getPathFromRequest(final Context context,
                                                final String defaultPath) {
    return getPathFromRequest(context.getRequest(), context.getUrl(), defaultPath);
  }

  /**
   * @param req
   * @param url
   * @param defaultPath
   * @return the file path from the request, or the provided default if no path found
   */
  public static final String getPathFromRequest(final HttpServletRequest req,
                                                final GetProperty url,
                                                final String defaultPath) {
    // The "path" URL property takes priority, then the slide URI from the request, then the
    // caller's default.
    String path = SimpleProperties.loadString(url, "path");
    if (path != null) {
      return path;
    }

    path = AbstractFile.getSlideUri(req);
    if (path != null) {
      return path;
    }

    return defaultPath;
  }

  /**
   * Traverses all files and directories recursively in the given path.
   *
   * @param context
   * @param dirpath
   * @param callback
   *
   * @see #safelyTraverseChildren(Journal, CJournalRequest, String, Consumer)
   */
  public static final void safelyTraverseChildren(final Context context,
                                                  final String dirpath,
                                                  final Consumer<File> callback) {
    safelyTraverseChildren(context.getJournal(), context.getDefaultJournalRequest(), dirpath, callback);
  }

  /**
   * <p>
   * Traverses all files and directories recursively in the given path.
   * </p>
   *
   * <p>
   * Any and all exceptions that occur during traversal are logged as warnings.
   * </p>
   *
   * @param journal
   * @param jreq
   * @param dirpath
   * @param callback
   *
   * @see #safelyTraverseChildren(File, Consumer)
   */
  public static final void safelyTraverseChildren(final Journal journal,
                                                  final CJournalRequest jreq,
                                                  String dirpath,
                                                  final Consumer<File> callback) {
    // Breadth-first traversal: each directory's children are handled before any subdirectory is
    // loaded, so at most one directory's children are iterated at a time and recursion depth stays
    // flat.
    final Queue<String> queue = new LinkedList<>();
    queue.offer(dirpath);

    while ((dirpath = queue.poll()) != null) {
      try {
        final File directory = journal.getFile(dirpath, jreq);
        safelyTraverseChildren(directory, callback, queue);
      } catch (AuthenticationException | DocumentLoadFailedException | FileNotFoundException e) {
        // A directory that fails to load is logged and skipped, and the traversal carries on with
        // the rest of the queue.
        Debug.logWarning(Debug.file, e, "Unexpected error while traversing files in directory " + dirpath);
      }
    }
  }

  /**
   * Traverses all files and directories recursively in the given path.
   *
   * @param directory
   * @param callback
   *
   * @see #safelyTraverseChildren(File, Consumer, Queue)
   */
  public static final void safelyTraverseChildren(File directory,
                                                  final Consumer<File> callback) {
    final Queue<String> queue = new LinkedList<>();
    safelyTraverseChildren(directory, callback, queue);

    // Subdirectories are looked up through the starting directory's context and its default
    // journal request.
    final Context context = directory.getContext();
    String dirpath;
    while ((dirpath = queue.poll()) != null) {
      try {
        directory = context.getJournal().getFile(dirpath, context.getDefaultJournalRequest());
        safelyTraverseChildren(directory, callback, queue);
      } catch (AuthenticationException | DocumentLoadFailedException | FileNotFoundException e) {
        Debug.logWarning(Debug.io, e, "Unexpected error while traversing files in directory " + dirpath);
      }
    }
  }

  /**
   * <p>
   * Traverses children of the specified directory.
   * </p>
   *
   * <p>
   * Any and all exceptions that occur during traversal are logged as warnings.
   * </p>
   *
   * <p>
   * This does <em>not</em> traverse any subdirectories, but puts their paths into subdirectoryPaths.
   * </p>
   *
   * @param directory
   * @param callback
   * @param subdirectoryPaths
   */
  private static final void safelyTraverseChildren(final File directory,
                                                   final Consumer<File> callback,
                                                   final Queue<String> subdirectoryPaths) {
    final long start = Debug.file.timedStart("Processing " + directory + "...");
    try {
      safelyTraverseChildrenImpl(directory, callback, subdirectoryPaths);
    } finally {
      // Runs in finally so the timer is closed even if traversal throws. The count is the number
      // of directories still queued.
      Debug.file.timedEnd(start, "done. (" + subdirectoryPaths.size() + " remain)");
    }
  }

  private static final void safelyTraverseChildrenImpl(final File directory,
                                                       final Consumer<File> callback,
                                                       final Queue<String> subdirectoryPaths) {
    final FileIterator children;
    try {
      children = directory.getChildren();
    } catch (FileLoadFailedException | FileNotFoundException e) {
      Debug.logWarning(Debug.io, e, "Unexpected error while traversing files in directory " + directory);
      return;
    }

    if (children == null) {
      Debug.file.println("safelyTraverseChildren: getChildren returned null");
      return;
    }

    // Guarded because computing the statistics string costs work even when debug output is off.
    if (Debug.file.enabled()) {
      Debug.file.println("safelyTraverseChildren: " + Objects.toString(children.getStatistics(), "[no stats collected]"));
    }

    while (children.hasNext()) {
      final File child = children.next();
      try {
        callback.accept(child);
      } catch (RuntimeException e) {
        Debug.logWarning(Debug.io, e, "Skipping child that could not be processed while traversing " + directory);
        continue;
      }
      // Only directories the callback accepted get queued, and their paths are loaded later by the
      // caller's loop.
      if (child.isDirectory()) {
        subdirectoryPaths.offer(child.getPath());
      }
    }

  }

  /**
   * <p>
   * Computes statistics about the directory.
   * </p>
   *
   * <p>
   * Note: This is very inefficient. It recursively traverses the entire directory and all of its
   * subdirectories and might be considered load testing your journal.
   * </p>
   *
   * @param directory
   * @return statistics about directory
   */
  public static final FileCollectionStats computeDirectorySize(final File directory) {
    final ComputedFileCollectionStats.Builder builder = ComputedFileCollectionStats.builder();

    // The builder serves as the callback and receives every descendant file and directory.
    FileUtil.safelyTraverseChildren(directory, builder);

    return builder.build();
  }

  // ==== file system helpers (java.io.File); the plain path and stream helpers hand on to JavaFileUtil and IOUtil ====

  /** Called for each file of a traversal, with the number of files handled so far (this one included). */
  public interface FileCallback {
    void notify(File file, int currentCount);
  }

  /** Called for each line read by foreachLine. */
  public interface LineHandler {
    void onLine(String line);
  }

  /** Accepts directories only. */
  public static final java.io.FileFilter FILTER_DIRECTORIES_ONLY = java.io.File::isDirectory;

  private static final java.util.regex.Pattern VERSIONED_RESOURCE_PATH =
      java.util.regex.Pattern.compile("^/?(?:i|j|c)/[0-9a-fA-F]+/(.+)$");

  private static final Consumer<File> countingCallback(final FileCallback callback, final int[] count) {
    return file -> callback.notify(file, ++count[0]);
  }

  /** Traverses all files and directories below dirpath; returns the number of files handed to the callback. */
  public static final int safelyTraverseChildren(final Context context, final String dirpath, final FileCallback callback) {
    return safelyTraverseChildren(context.getJournal(), context.getDefaultJournalRequest(), dirpath, callback);
  }

  public static final int safelyTraverseChildren(final Journal journal, final CJournalRequest jreq, final String dirpath,
                                                 final FileCallback callback) {
    final int[] count = new int[1];
    safelyTraverseChildren(journal, jreq, dirpath, countingCallback(callback, count));
    return count[0];
  }

  public static final int safelyTraverseChildren(final File directory, final FileCallback callback) {
    final int[] count = new int[1];
    safelyTraverseChildren(directory, countingCallback(callback, count));
    return count[0];
  }

  /** Calls the handler for each line of the reader. */
  public static final void foreachLine(final java.io.Reader reader, final LineHandler handler) throws java.io.IOException {
    final java.io.BufferedReader in = IOUtil.getBufferedReader(reader);
    String line;
    while ((line = in.readLine()) != null) {
      handler.onLine(line);
    }
  }

  public static final String platformSpecificPath(final String path) {
    return JavaFileUtil.platformSpecificPath(path);
  }

  public static final String platformIndependentPath(final String path) {
    return JavaFileUtil.platformIndependentPath(path);
  }

  public static final String stripPath(final String path) {
    return JavaFileUtil.stripPath(path);
  }

  /** Returns the directory part of the path, up to and including the last separator ("" if there is none). */
  public static final String stripFile(final String path) {
    if (path == null) return null;
    final int sep = Math.max(path.lastIndexOf('/'), Math.max(path.lastIndexOf('\\'), path.lastIndexOf(java.io.File.separatorChar)));
    return path.substring(0, sep + 1);
  }

  public static final String removeExtension(final String fileName) {
    return JavaFileUtil.stripExtension(fileName);
  }

  public static final String getExtension(final String fileName, final String defaultValue) {
    return JavaFileUtil.getExtension(fileName, defaultValue);
  }

  public static final String getParentUri(final String uri) {
    return JavaFileUtil.getParentUri(uri);
  }

  public static final boolean isOrIsDescendantPath(final String parentPath, final String path) {
    return JavaFileUtil.isOrIsDescendantPath(parentPath, path);
  }

  /** Turns a file path into a URL path: '/' separators and each segment URL-encoded. */
  public static final String path2url(final String path) {
    if (path == null) return null;
    final StringBuilder sb = new StringBuilder();
    for (final String segment : JavaFileUtil.platformIndependentPath(path).split("/", -1)) {
      if (sb.length() > 0 || path.startsWith("/") || path.startsWith("\\")) sb.append('/');
      sb.append(FormUtil.make_url(segment));
    }
    final String result = sb.toString();
    return result.startsWith("//") ? result.substring(1) : result;
  }

  /** Removes "scheme://host[:port]" from the URL, leaving the path (at least "/"). */
  public static final String stripServer(final String url) {
    return stripServer(url, null);
  }

  /** Removes "scheme://host[:port]" from the URL, leaving the path; the removed part is appended to server if given. */
  public static final String stripServer(final String url, final StringBuilder server) {
    if (url == null) return null;
    final int scheme = url.indexOf("://");
    if (scheme < 0) return url;
    final int slash = url.indexOf('/', scheme + 3);
    if (server != null) server.append(slash < 0 ? url : url.substring(0, slash));
    return slash < 0 ? "/" : url.substring(slash);
  }

  /** Whether the path is a versioned static resource path such as "j/123/x/y.js". */
  public static final boolean isVersionedResourcePath(final String path) {
    return path != null && VERSIONED_RESOURCE_PATH.matcher(path).matches();
  }

  /** The path of a versioned static resource without its version prefix ("j/123/x/y.js" gives "x/y.js"). */
  public static final String stripVersionedResourcePath(final String path) {
    final java.util.regex.Matcher m = VERSIONED_RESOURCE_PATH.matcher(path);
    return m.matches() ? m.group(1) : path;
  }

  public static final <E extends Exception> void checkAndCreateDir(final String dirPath, final String description,
                                                                   final Class<E> exceptionClass) throws E {
    JavaFileUtil.checkAndCreateDir(dirPath, description, exceptionClass);
  }

  public static final <E extends Exception> void checkAndCreateDir(final java.io.File dir, final String description,
                                                                   final Class<E> exceptionClass) throws E {
    JavaFileUtil.checkAndCreateDir(dir, description, exceptionClass);
  }

  public static final java.io.InputStream getBufferedInputStream(final java.io.File file) throws java.io.FileNotFoundException {
    return JavaFileUtil.getBufferedInputStream(file);
  }

  public static final java.io.OutputStream getBufferedOutputStream(final java.io.File file) throws java.io.FileNotFoundException {
    return JavaFileUtil.getBufferedOutputStream(file);
  }

  public static final java.io.BufferedReader getBufferedUtf8Reader(final java.io.File file) throws java.io.FileNotFoundException {
    return JavaFileUtil.getBufferedUtf8Reader(file);
  }

  public static final java.io.BufferedWriter getBufferedUtf8Writer(final java.io.File file) throws java.io.FileNotFoundException {
    return JavaFileUtil.getBufferedUtf8Writer(file);
  }

  public static final JavaFileUtil.DeleteRequestStatus deleteOrDeleteOnExit(final java.io.File file) {
    return JavaFileUtil.deleteOrDeleteOnExit(file);
  }

  public static final boolean delete(final java.io.File... files) {
    return JavaFileUtil.delete(files);
  }

  public static final boolean move(final java.io.File from, final java.io.File to) throws java.io.IOException {
    return JavaFileUtil.move(from, to);
  }

  public static final java.io.File createSystemTempFile(final String prefix, final String suffix) throws java.io.IOException {
    return java.io.File.createTempFile(prefix, suffix);
  }

  /** The files directly in dir (or, recursively, below it) with the extension. */
  public static final java.io.File[] findFiles(final java.io.File dir, final String extension, final boolean recursive) {
    return JavaFileUtil.findFilesByExtension(dir, extension, recursive);
  }

  public static final void close(final AutoCloseable resource) {
    IOUtil.close(resource);
  }

  public static final void flush(final java.io.Flushable target) {
    IOUtil.flush(target);
  }

  public static final IOUtil.CopyResult copyToEOF(final java.io.InputStream in, final java.io.OutputStream out) throws java.io.IOException {
    return IOUtil.copyToEOF(in, out);
  }

  /** Copies the stream to its end, through buffer (a new one when null). */
  public static final long copyContent(final java.io.InputStream in, final java.io.OutputStream out, byte[] buffer)
      throws java.io.IOException {
    if (buffer == null || buffer.length == 0) buffer = new byte[8192];
    long total = 0;
    int n;
    while ((n = in.read(buffer)) >= 0) {
      out.write(buffer, 0, n);
      total += n;
    }
    return total;
  }

  public static final byte[] readContentBytes(final java.io.InputStream in) throws java.io.IOException {
    return IOUtil.readContentBytes(in);
  }

  public static final String readContent(final java.io.Reader in) throws java.io.IOException {
    return IOUtil.readContent(in);
  }

  public static final String readContent(final java.io.InputStream in, final java.nio.charset.Charset charset) throws java.io.IOException {
    return new String(in.readAllBytes(), charset);
  }

  /** Loads a properties file (ISO-8859-1 with escapes, as Properties.load reads it). */
  public static final java.util.Properties loadProperties(final java.io.File file) throws MessageException {
    final java.util.Properties props = new java.util.Properties();
    try (java.io.InputStream in = JavaFileUtil.getBufferedInputStream(file)) {
      props.load(in);
    } catch (final java.io.IOException | IllegalArgumentException e) {
      throw new MessageException("Could not load the properties file " + file, e);
    }
    return props;
  }

  /** Loads a properties file into props; a failure is logged and leaves what was read so far. */
  public static final void loadPropertiesAllowError(final java.util.Properties props, final java.io.File file) {
    try (java.io.InputStream in = JavaFileUtil.getBufferedInputStream(file)) {
      props.load(in);
    } catch (final java.io.IOException | IllegalArgumentException e) {
      Debug.logWarning(e, "Could not load the properties file " + file);
    }
  }

  /**
   * Encodes a value as Properties.store writes it: backslash escapes for \\, tab, line breaks, form feed, '=', ':',
   * '#' and '!', and \\uXXXX for characters outside printable ASCII; with escapeSpace (keys) every space is escaped,
   * else only a leading one.
   */
  public static final String encodeForPropertiesFile(final String value, final boolean escapeSpace) {
    if (value == null) return null;
    final StringBuilder sb = new StringBuilder(value.length() * 2);
    for (int i = 0; i < value.length(); i++) {
      final char c = value.charAt(i);
      switch (c) {
        case ' ':
          if (i == 0 || escapeSpace) sb.append('\\');
          sb.append(' ');
          break;
        case '\t': sb.append("\\t"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\f': sb.append("\\f"); break;
        case '\\': case '=': case ':': case '#': case '!':
          sb.append('\\').append(c);
          break;
        default:
          if (c < 0x20 || c > 0x7e) {
            sb.append(String.format("\\u%04X", (int) c));
          } else {
            sb.append(c);
          }
      }
    }
    return sb.toString();
  }

  /** "data:MIMETYPE;base64,DATA" for base64-encoded data. */
  public static final String getDataUrl(final String base64Data, final String mimeType) {
    return "data:" + mimeType + ";base64," + base64Data;
  }

  public static final String getDataUrl(final java.io.InputStream in, final String mimeType) throws java.io.IOException {
    return getDataUrl(java.util.Base64.getEncoder().encodeToString(in.readAllBytes()), mimeType);
  }

  /** Writes the files (by name, without directories) into a new zip file. */
  public static final void zip(final java.io.File[] files, final java.io.File zipFile) throws java.io.IOException {
    try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(JavaFileUtil.getBufferedOutputStream(zipFile))) {
      addEntries(files, out);
    }
  }

  /** Writes the files (by name, without directories) into a new jar file. */
  public static final void jar(final java.io.File[] files, final java.io.File jarFile) throws java.io.IOException {
    try (java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(JavaFileUtil.getBufferedOutputStream(jarFile))) {
      addEntries(files, out);
    }
  }

  private static final void addEntries(final java.io.File[] files, final java.util.zip.ZipOutputStream out) throws java.io.IOException {
    for (final java.io.File file : files) {
      if (file == null || !file.isFile()) continue;
      out.putNextEntry(new java.util.zip.ZipEntry(file.getName()));
      try (java.io.InputStream in = JavaFileUtil.getBufferedInputStream(file)) {
        in.transferTo(out);
      }
      out.closeEntry();
    }
  }

  /** Extracts the zip file into the directory (entries that would land outside it are refused). */
  public static final void unzip(final java.io.File zipFile, final java.io.File dir) throws java.io.IOException {
    final java.io.File root = JavaFileUtil.getCanonicalFile(dir);
    try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(JavaFileUtil.getBufferedInputStream(zipFile))) {
      java.util.zip.ZipEntry entry;
      while ((entry = in.getNextEntry()) != null) {
        final java.io.File target = JavaFileUtil.getCanonicalFile(new java.io.File(root, entry.getName()));
        if (!JavaFileUtil.isOrIsDescendantForCanonicalFiles(root, target)) {
          throw new java.io.IOException("The zip entry " + entry.getName() + " lies outside " + root);
        }
        if (entry.isDirectory()) {
          target.mkdirs();
        } else {
          target.getParentFile().mkdirs();
          try (java.io.OutputStream out = JavaFileUtil.getBufferedOutputStream(target)) {
            in.transferTo(out);
          }
        }
      }
    }
  }

}
