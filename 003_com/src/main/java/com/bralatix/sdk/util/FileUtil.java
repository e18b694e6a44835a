package com.bralatix.sdk.util;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Journal;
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

}
