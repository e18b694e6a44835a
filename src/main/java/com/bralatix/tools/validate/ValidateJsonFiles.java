/*
 * Command line check that each named JSON file parses as exactly one JSON value. main turns the
 * arguments into a lazy Iterable of paths. ValidationTargets consumes one argument spec per chunk:
 * a directory expands to its .json files, and a wildcard spec expands to the matching file names
 * in one directory. Each path is read as UTF-8 and parsed with Gson. A failure is printed and the
 * loop goes on; the exit status is 0 when every file passes, 2 when any fails and 1 when no
 * arguments are given.
 */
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
 * Command line JSON validator.  Uses Gson parsing and just reports only whether the entire file parsed successfully.
 * */
public final class ValidateJsonFiles
{

	public final static void main(String []args)
	{
		// No arguments is a usage error with exit status 1, distinct from the 2 used for
		// validation failures.
		if (args.length == 0)
		{
			System.err.println("Specify at least one argument indicating a file to check.");
			printUsage();
			System.exit(1);
			return;
		}

		// A help flag anywhere among the arguments wins over any file names given with it. It must
		// match "-u" or "-?" exactly.
		if (ArrayUtils.containsAny(args, "-u", "-?"))
		{
			printUsage();
			System.exit(0);
			return;
		}

		boolean failed = false;

		// Paths are produced while looping, so a directory or wildcard spec is expanded only when
		// its turn comes, after the earlier files have been validated.
		for (Path path : validationFilePaths(args))
		{
			System.out.println("Validating " + path + "...");

			try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8))
			{
				JsonReader jsonReader = new JsonReader(reader);
				// Reads one complete JSON value of any kind; the parsed tree is discarded because
				// only success matters.
				new Gson().getAdapter(JsonElement.class).read(jsonReader);
				// Reading one value is not enough: content after it, as in "{} []", must also
				// count as a failure.
				if (jsonReader.peek() != JsonToken.END_DOCUMENT)
					throw new JsonSyntaxException("Did not consume the entire document.");
			}
			catch (IOException | JsonSyntaxException e)
			{
				// Once set, the flag stays true, so one failed file among many still gives exit
				// status 2. Each IOException or JsonSyntaxException is reported for its own file
				// and the loop continues.
				if (!failed) {failed = true;}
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

	private final static void printUsage()
	{
		System.err.println(
			"usage: com.bralatix.tools.validate.ValidateJsonFiles [-u] <files>\n"
			+ "  -u -?\n"
			+ "     Print this message.\n\n"
			+ "  files\n"
			+ "    Files to be validated. If a directory path is specified, all *.json files in it will be checked. "
			+ "    * and ? can be used for a blob filter expression, but only for file names, not for directories. "
			+ "    /**/ glob-style directory expansion is also not supported at this time.\n"
			);
	}

	private final static Iterable<Path> validationFilePaths(String []pathSpecs)
	{
		// Each call to iterator() builds a new ValidationTargets over the same array, so the
		// Iterable can be walked again from the first argument.
		return () -> new ValidationTargets(pathSpecs);
	}

	private final static class ValidationTargets
	extends AbstractLazyLoadingIterator<Path>
	implements Iterator<Path>
	{
		/**
		 * Argument specs in command line order; each loadNextChunk call consumes one.
		 */
		private final Iterator<String> pathSpecs;

		private ValidationTargets(String []pathSpecs)
		{
			super();
			this.pathSpecs = Arrays.asList(pathSpecs).iterator();
		}

		/**
		 * Paths still to hand out from the current spec's expansion; null before the first spec
		 * and after a chunk runs dry.
		 */
		private Iterator<Path> nextChunk = null;

		@Override
		protected final Path loadNextValue()
		{
			// The current chunk is drained first; the next spec is consumed only when it is empty.
			if (nextChunk != null)
			{
				if (nextChunk.hasNext()) {return nextChunk.next();}
				else {nextChunk = null;}
			}

			// A null chunk ends the whole iteration once every spec has been consumed.
			nextChunk = loadNextChunk();
			// Calling next() on a fresh chunk relies on loadNextChunk never returning an empty
			// iterator: single paths are singletons, and expandDirectory throws rather than return
			// nothing.
			if (nextChunk == null) {return null;}
			else {return nextChunk.next();}
		}

		/**
		 * @return next batch of file paths, or <code>null</code> if no more remain
		 * */
		private final Iterator<Path> loadNextChunk()
		{
			if (pathSpecs.hasNext())
			{
				String nextPathSpec = JavaFileUtil.platformSpecificPath(pathSpecs.next());

				if (StringUtils.containsAny(nextPathSpec, '*', '?'))
				{
					return expandBlob(nextPathSpec);
				}
				else
				{
					File file = new File(nextPathSpec);

					if (file.exists())
					{
						if (file.isDirectory())
						{
							// Only the directory's own entries that pass the json extension filter
							// are returned; listFiles does not descend into subdirectories.
							return expandDirectory(file, JavaFileUtil.getFileFilterByExtension("json"));
						}
						else
						{
							return Collections.singletonList(Path.of(nextPathSpec)).iterator(); 
						}
					}

					// A missing path is still returned so that opening it reports the failure.
					return Collections.singletonList(Path.of(nextPathSpec)).iterator();
				}
			}

			// Nothing more remains
			return null;
		}

		/**
		 * @param nextPathSpec specifies a file (or set of files) in a directory, for which the directory portion must not contain wildcards
		 * */
		private final Iterator<Path> expandBlob(String nextPathSpec)
		{
			String directoryPathSpec = JavaFileUtil.stripLastPathComponent(nextPathSpec);
			// Wildcards are allowed only in the last path component; one in the directory part
			// rejects the whole spec.
			if (StringUtils.containsAny(directoryPathSpec, '*', '?')) {throw new IllegalArgumentException(nextPathSpec);}

			return expandDirectory(new File(directoryPathSpec), JavaFileUtil.getFileNameBlobFilter(JavaFileUtil.stripPath(nextPathSpec)));
		}

		private final Iterator<Path> expandDirectory(File directory, FileFilter filter)
		{
			File []files = directory.listFiles(filter);
			// listFiles gives null when the path is not a readable directory. That case and an
			// empty match both throw IllegalArgumentException naming the directory and filter.
			if (files == null || files.length == 0) {throw new IllegalArgumentException("No matching files in " + directory + " (" + filter + ").");}
			else if (files.length == 1) {return Collections.singletonList(files[0].toPath()).iterator();}
			else {return Arrays.stream(files).map(File::toPath).iterator();}  // There are no checked exceptions at this time
		}
	}
}
