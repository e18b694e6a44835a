package com.bralatix.tools.validate;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.JsonSyntaxException;
import com.bralatix.sdk.iter.AbstractLazyLoadingIterator;
import com.bralatix.sdk.util.JavaFileUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Validates the JSON files given on the command line.
 */
public final class ValidateJsonFiles
{
    /**
     * Exits with 0 if all files are valid (or usage was requested), 1 if no arguments were given,
     * and 2 if any file failed to validate.
     */
    public static final void main(String[] args)
    {
        // Exit code 1 signals a usage error.
        if (args.length == 0)
        {
            System.err.println("Specify at least one argument indicating a file to check.");
            printUsage();
            System.exit(1);
        }
        else if (ArrayUtils.containsAny(args, "-u", "-?"))
        {
            printUsage();
            System.exit(0);
        }
        else
        {
            boolean failed = false;
            // Every file is attempted, even after a failure, so all errors are reported in one
            // run.
            for (Path path : validationFilePaths(args))
            {
                System.out.println("Validating " + path + "...");

                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8))
                {
                    JsonReader jsonReader = new JsonReader(reader);
                    new Gson().getAdapter(JsonElement.class).read(jsonReader);
                    if (jsonReader.peek() != JsonToken.END_DOCUMENT)
                        throw new JsonSyntaxException("Did not consume the entire document.");
                }
                catch (IOException | JsonSyntaxException e)
                {
                    // This is a sticky flag. Once any file fails, the exit code is 2.
                    if (! failed)
                        failed = true;
                    System.out.println("Failed - " + e.getMessage());
                }
            }

            if (failed)
            {
                System.err.println("Finished with failures.");
                System.exit(2);
            }
            else
            {
                System.out.println("OK");
                System.exit(0);
            }
        }
    }

    private static final void printUsage()
    {
        System.err.println(
"usage: com.bralatix.tools.validate.ValidateJsonFiles [-u] <files>\n" +
"  -u -?\n" +
"     Print this message.\n" +
"\n" +
"  files\n" +
"    Files to be validated. If a directory path is specified, all *.json files in it will be checked." +
"     * and ? can be used for a blob filter expression, but only for file names, not for directories." +
"     /**/ glob-style directory expansion is also not supported at this time.\n");
    }

    /**
     * Turn an array of paths, or blob patterns, into an iterable over the paths of the matching actual files.
     * This handles:
     * - File paths to actual files that exist.
     * - File paths to directories that exist (expand to *.json files).
     * - Blob patterns ('*' and '?') in the file name part only; a blob in the directory part is rejected.
     *
     * Paths that don't exist are skipped.
     * Paths are evaluated in the order they appear in pathSpecs, but the listing of files within a directory is undefined.
     */
    private static final Iterable<Path> validationFilePaths(final String[] pathSpecs)
    {
        // Each call to iterator() starts a fresh pass over pathSpecs, so the Iterable can be
        // traversed more than once.
        return () -> new ValidationTargets(pathSpecs);
    }

    private static final class ValidationTargets
        extends AbstractLazyLoadingIterator<Path>
        implements Iterator<Path>
    {
        private final Iterator<String> pathSpecs;
        /**
         * The files expanded from the current path spec. It is null when no spec is in progress.
         */
        private Iterator<Path> nextChunk = null;
        private ValidationTargets(String[] pathSpecs)
        {
            this.pathSpecs = Arrays.asList(pathSpecs).iterator();
        }

        /**
         * Returning null ends the iteration. Every chunk returned by loadNextChunk holds at least
         * one path, so next() after a reload cannot fail.
         */
        @Override
        protected final Path loadNextValue()
        {
            if (nextChunk != null)
            {
                if (nextChunk.hasNext())
                {
                    return nextChunk.next();
                }
                else
                {
                    nextChunk = null;
                }
            }
            nextChunk = loadNextChunk();
            if (nextChunk == null)
                return null;
            return nextChunk.next();
        }

        private final Iterator<Path> loadNextChunk()
        {
            while (pathSpecs.hasNext())
            {
                // Separators are normalised before matching, so specs written with either style
                // work on the current platform.
                String nextPathSpec = JavaFileUtil.platformSpecificPath(pathSpecs.next());

                if (StringUtils.containsAny(nextPathSpec, '*', '?'))
                {
                    return expandBlob(nextPathSpec);
                }
                else
                {
                    // A path that doesn't exist is skipped so the remaining files still get validated.
                    File file = new File(nextPathSpec);
                    if (file.exists())
                    {
                        if (file.isDirectory())
                        {
                            return expandDirectory(file, JavaFileUtil.getFileFilterByExtension("json"));
                        }
                        else
                        {
                            // An explicitly named file is checked whatever its extension.
                            return Collections.singletonList(Path.of(nextPathSpec)).iterator();
                        }
                    }
                }
            }

            // Reached only when the remaining specs are all nonexistent paths.
            return null;
        }

        private final Iterator<Path> expandBlob(String nextPathSpec)
        {
            // Only the directory part is checked for wildcards. The file name part becomes the
            // filter.
            String directoryPathSpec = JavaFileUtil.stripFile(nextPathSpec);

            // Blobs are only supported in the file name part, not in directories.
            if (StringUtils.containsAny(directoryPathSpec, '*', '?'))
            {
                throw new IllegalArgumentException(nextPathSpec);
            }

            return expandDirectory(new File(directoryPathSpec), JavaFileUtil.getFileNameBlobFilter(JavaFileUtil.stripPath(nextPathSpec)));
        }

        /**
         * An empty or unreadable directory throws instead of returning an empty chunk. This ends
         * the whole run with an exception rather than a reported failure, and keeps the non-empty
         * chunk rule that loadNextValue relies on.
         */
        private final Iterator<Path> expandDirectory(File directory, FileFilter filter)
        {
            File[] files = directory.listFiles(filter);
            if (files == null || files.length == 0)
            {
                throw new IllegalArgumentException("No matching files in " + directory + " (" + filter + ").");
            }
            else if (files.length == 1)
            {
                return Collections.singletonList(files[0].toPath()).iterator();
            }
            else
            {
                return Arrays.stream(files).map(File::toPath).iterator();
            }
        }
    }
}
