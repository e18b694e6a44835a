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

/**
 * Holds general accumulated file utility methods: deleting temporary files, reading paths from
 * requests, and traversing directories while handling their checked exceptions.
 * 
 */
public final class FileUtil
{
    private FileUtil()
    {
        // no instances
    }

    /**
     * 
     * Deletes temporary files from a serialization string containing multiple files.
     * 
     * @see #deleteTemporaryFiles(Context, Collection)
     * 
     * @param context
     * @param fileDataListSerialization
     * @return undeletable files
     */
    public static final Collection<FileData> deleteTemporaryFiles(Context context,
            String fileDataListSerialization)
    {
        return deleteTemporaryFiles(context,
                ComplexPropertyList.getListFromSerialization(fileDataListSerialization, FileData.class));
    }

    /**
     * Deletes temporary files from a collection of {@link FileData} files. If any files are not
     * deleted, or cannot be crafted into {@link TempFile}s such as being references to persisted
     * files, they are returned in a {@link Collection}.
     * 
     * @param context
     * @param files
     * @return undeletable files
     */
    public static final Collection<FileData> deleteTemporaryFiles(Context context,
            Collection<FileData> files)
    {
        // Null and empty input both give an empty result, not null.
        if (CollectionsUtil.isNullOrEmpty(files))
            return Collections.emptyList();

        final List<FileData> undeleted = new ArrayList<>();
        for (final FileData fd : files)
        {
            // A null entry is returned among the undeleted, so the result may hold nulls.
            if (fd == null || fd.isReferenceToPersistedFile())
            {
                undeleted.add(fd); // null or a reference, both not deletable
                continue;
            } // ok, must be deletable

            // A TempFile is built per entry through the factory so deletion goes through the same
            // check as other temp files.
            final TempFile tf = context.getSdkFactory().createTempFile(context, fd);
            if (!deleteTemporaryFile(tf))
                undeleted.add(fd);
        }

        return undeleted;
    }

    public static final Collection<TempFile> deleteTemporaryFiles(Context context)
    {
        // Deletes the files attached to the current request; ones that could not be deleted come
        // back.
        return deleteTemporaryFiles(context.getRequest().getFiles());
    }

    public static final Collection<TempFile> deleteTemporaryFiles(
            Collection<? extends TempFile> tempFiles)
    {
        final List<TempFile> undeleted = new ArrayList<>();
        for (final TempFile tempFile : tempFiles)
        {
            if (!deleteTemporaryFile(tempFile))
                undeleted.add(tempFile);
        }

        return undeleted;
    }

    /**
     * Returns true only when the file existed and delete succeeded; null or already missing counts
     * as not deleted.
     */
    public static final boolean deleteTemporaryFile(TempFile tempFile)
    {
        if (tempFile == null || !tempFile.exists()) // no file
            return false;

        if (tempFile.delete())
        {
            Debug.io.println("Deleted temporary file ", tempFile);
            return true;

        } else
        {
            Debug.io.println("Unable to delete file ", tempFile);
            return false;
        }
    }

    /**
     * Returns the underlying {@link FileData} of each given {@link FileInfo}.
     * 
     * @param files
     * @return the file data, or an empty list if none were given
     */
    public static List<FileData> getFileDataFromFileInfo(List<? extends FileInfo> files)
    {
        // Null or empty input gives an empty list.
        if (CollectionsUtil.isNullOrEmpty(files))
            return Collections.emptyList();

        return files.stream().map(FileInfo::getFileData).collect(Collectors.toList());
    }

    /**
     * Collects the path from a request either from the {@code path} URL property, the slide URI of
     * the request, or a supplied default option.
     * 
     * 
     * @param context the context to pull path information from
     * @param defaultPath the string default path, may be null if it is a required value
     * @return the path
     */
    public static final String getPathFromRequest(Context context, String defaultPath)
    {
        return getPathFromRequest(context.getRequest(), context.getUrl(), defaultPath);
    }

    /**
     * Collects the path from a request either from the {@code path} URL property, the slide URI of
     * the request, or a supplied default option.
     * 
     * @param req the request to pull path information from
     * @param url the URL supplied to the request
     * @param defaultPath the string default path, may be null if it is a required value
     * @return the path
     */
    public static final String getPathFromRequest(HttpServletRequest req, GetProperty url,
            String defaultPath)
    {
        // The path URL property wins over the slide URI, and the default is used only when both
        // are null.
        String path = SimpleProperties.loadString(url, "path");
        if (path != null)
            return path;

        path = AbstractFile.getSlideUri(req);
        if (path != null)
            return path;

        return defaultPath;
    }

    // ----------------------------------------------------------------------------------------------------------------

    /**
     * Similar to calling {@link File#getChildren()} recursively, but is full of checked exceptions -
     * this method handles those exceptions, and warns/logs when it has failed.
     * 
     * @param dirpath the directory path to enumerate files of
     * @param callback a method to call with each file
     */
    public static final void safelyTraverseChildren(Context context, String dirpath,
            Consumer<File> callback)
    {
        safelyTraverseChildren(context.getJournal(), context.getDefaultJournalRequest(), dirpath,
                callback);
    }

    /**
     * Similar to calling {@link File#getChildren()} recursively, but is full of checked exceptions -
     * this method handles those exceptions, and warns/logs when it has failed.
     * 
     * @param journal the filesystem to call from, generally one within a valid {@link Context}
     * @param dirpath the directory path to enumerate files of
     * @param callback a method to call with each file
     */
    public static final void safelyTraverseChildren(Journal journal, CJournalRequest jreq,
            String dirpath, Consumer<File> callback)
    {
        // Breadth-first: each directory's subdirectories are queued by path and loaded later, so
        // the walk needs no recursion depth.
        final Queue<String> queue = new LinkedList<>();
        queue.offer(dirpath);
        while ((dirpath = queue.poll()) != null)
        {
            try
            {
                final File directory = journal.getFile(dirpath, jreq);
                safelyTraverseChildren(directory, callback, queue);

            } catch (final AuthenticationException | DocumentLoadFailedException
                    | FileNotFoundException e)
            {
                // A directory that cannot be loaded is logged and skipped; traversal goes on with
                // the rest of the queue.
                Debug.logWarning(Debug.file, e,
                        "Unexpected error while traversing files in directory " + dirpath);
            }
        }
    }

    /**
     * Similar to calling {@link File#getChildren()} recursively, but is full of checked exceptions -
     * this method handles those exceptions, and warns/logs when it has failed.
     * 
     * @param directory the directory (as a {@link File}) to enumerate recursively
     * @param callback a method to call with each file
     */
    public static final void safelyTraverseChildren(File directory, Consumer<File> callback)
    {
        // The starting directory is processed directly, so it is not itself passed to the
        // callback, only its descendants.
        final Queue<String> queue = new LinkedList<>();
        safelyTraverseChildren(directory, callback, queue);

        final Context context = directory.getContext();
        String dirpath;
        while ((dirpath = queue.poll()) != null)
        {
            try
            {
                // Queued subdirectories are reloaded by path through the starting directory's
                // context and its default journal request.
                directory = context.getJournal().getFile(dirpath, context.getDefaultJournalRequest());
                safelyTraverseChildren(directory, callback, queue);

            } catch (final AuthenticationException | DocumentLoadFailedException
                    | FileNotFoundException e)
            {
                Debug.logWarning(Debug.io, e,
                        "Unexpected error while traversing files in directory " + dirpath);
            }
        }
    }

    private static final void safelyTraverseChildren(File directory, Consumer<File> callback,
            Queue<String> subdirectoryPaths)
    {
        // The finally block closes the timing even if the callback throws; the count is the queue
        // size left after this directory.
        final long start =
                Debug.file.timedStart("Processing " + directory + "...");
        try
        {
            safelyTraverseChildrenImpl(directory, callback, subdirectoryPaths);

        } finally
        {
            Debug.file.timedEnd(start,
                    "done. (" + subdirectoryPaths.size() + " remain)");
        }
    }

    // passes each child to the callback and queues the paths of subdirectories for later traversal
    private static final void safelyTraverseChildrenImpl(File directory, Consumer<File> callback,
            Queue<String> subdirectoryPaths)
    {
        final FileIterator children;
        try
        {
            // A directory whose children cannot be read is logged and skipped, not thrown.
            children = directory.getChildren();
        } catch (FileLoadFailedException | FileNotFoundException e)
        {
            Debug.logWarning(Debug.io, e,
                    "Unexpected error while traversing files in directory " + directory);
            return;
        }

        if (children == null)
        {
            Debug.file.println("safelyTraverseChildren: getChildren returned null");
            return;
        }

        // Statistics are read only when file debugging is on.
        if (Debug.file.enabled())
        {
            Debug.file.println("safelyTraverseChildren: " + Objects
                    .toString(children.getStatistics(), "[no stats collected]"));
        }

        while (children.hasNext())
        {
            final File child = children.next();
            // Directories reach the callback too, before their path is queued, so the callback
            // sees a parent before any of its children.
            if (child.isDirectory())
            {
                callback.accept(child);
                final String subdirectoryPath = child.getPath();
                subdirectoryPaths.offer(subdirectoryPath);

            } else // (child.isFile())
            {
                callback.accept(child);
            }
        }
    }

    /**
     * Computes statistics on a directory by traversing it. <br />
     * <em>NOTE: This is extremely expensive computationally, use cautiously.</em>
     * 
     * @param directory the directory to traverse
     * @return the collected statistics
     */
    public static final FileCollectionStats computeDirectorySize(File directory)
    {
        final ComputedFileCollectionStats.Builder builder = ComputedFileCollectionStats.builder();
        // The builder is the callback, so every file and directory below the root is counted once.
        safelyTraverseChildren(directory, builder);

        return builder.build();
    }
}
