/*
 * Packages a plug-in directory into a ZIP named after the directory and its version. Before
 * packaging, it can optionally raise the build number in the directory's plugin.properties. The
 * command line or a caller's Parameters feed a PluginPackageCreator. Its run method reads
 * plugin.properties and patches it in memory, rewrites it with the build number plus one when
 * asked, then walks the tree, filters the files and zips them beside the root directory. The
 * parsed configuration is held in a field that validateParameters sets, so the three steps in run
 * must keep their order.
 */
package util.admin;

import com.google.common.io.Files;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.CompressionUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.tractionsoftware.commons.util.ThreadsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Packages a plug-in directory into a standardized plug-in ZIP file.
 * 
 * This assumes that all plug-ins have a version ID and a build number
 * in their configuration file.
 * 
 *
 */
public final class PluginPackageCreator implements Runnable {

	/**
	 * Settings for one packaging run. Only the root directory lacks a default; the defaults keep
	 * the version unchanged, leave out source files and log to the global logger.
	 */
	public interface Parameters {

		File getPluginRootDirectory();

		default boolean incrementVersionBeforePackaging() {

			return false;
		};

		default boolean includeSourceFiles() {

			return false;
		}

		default Logger getLogger() {

			return Logger.getGlobal();
		}
	}

	/**
	 * Fixed values parsed from the command line. getLogger is not overridden, so runs started from
	 * main log to the global logger.
	 */
	public static final class StaticParameters implements Parameters {

		private final File pluginRootDirectory;
		private final boolean incrementVersion;
		private final boolean includeSource;

		private StaticParameters(File pluginRootDirectory, boolean incrementVersion, boolean includeSource) {

			this.pluginRootDirectory = pluginRootDirectory;
			this.incrementVersion = incrementVersion;
			this.includeSource = includeSource;
		}

		@Override
		public final File getPluginRootDirectory() {

			return pluginRootDirectory;
		}

		@Override
		public final boolean incrementVersionBeforePackaging() {

			return incrementVersion;
		}

		@Override
		public final boolean includeSourceFiles() {

			return includeSource;
		}
	}

	/**
	 * In-memory copy of plugin.properties with the indexes of its build-number and version lines.
	 * Those indexes may point at lines appended by getPluginConfigurationFile that are not on disk
	 * until the file is rewritten.
	 */
	private static final class PluginConfigurationFile {

		private final File pluginConfigurationFile;
		private final List<String> pluginConfigurationFileLines;
		private final int buildNumberLineNumber;
		private final int versionIdentifierLineNumber;
		/**
		 * Set once the file is rewritten. The stored lines keep the old build number, so from then
		 * on the new number is derived again as old plus one.
		 */
		private boolean hasIncrementedBuildNumber;

		private PluginConfigurationFile(File pluginConfigurationFile,
				List<String> pluginConfigurationFileLines, int buildNumberLineNumber,
				int versionIdentifierLineNumber) {

			this.pluginConfigurationFile = pluginConfigurationFile;
			this.pluginConfigurationFileLines = new ArrayList<String>(pluginConfigurationFileLines);
			this.buildNumberLineNumber = buildNumberLineNumber;
			this.versionIdentifierLineNumber = versionIdentifierLineNumber;
		}

		/**
		 * Gives the version used in the ZIP name. With stored buildnum=41 and version=1.2.41, this
		 * returns 1.2.42 after a rewrite, to match the file, and 1.2.41 otherwise.
		 */
		public final String getVersionIdentifier() {

			if (hasIncrementedBuildNumber) {

				return getVersionIdentifier(getIncrementedBuildNumber());
			} else {

				return getVersionIdentifier(getExistingBuildNumber());
			}
		}

		public final void updateWithIncrementedBuildNumberAndVersion(Parameters params) {

			final int incrementedBuildNumber = getIncrementedBuildNumber();
			final String newVersionIdentifier = getVersionIdentifier(incrementedBuildNumber);

			// Rewrites the whole file from the stored lines, replacing only the two indexed lines,
			// so lines appended in memory are written out too. For buildnum=41 and version=1.2.41
			// the file gets buildnum=42 and version=1.2.42.
			try (PrintWriter writer = JavaFileUtil.getBufferedUtf8PrintWriter(pluginConfigurationFile)) {

				int lineNumber = 0;

				for (String line: pluginConfigurationFileLines) {

					if (lineNumber == buildNumberLineNumber) {

						writer.println("buildnum=" + incrementedBuildNumber);
					} else if (lineNumber == versionIdentifierLineNumber) {

						writer.println("version=" + newVersionIdentifier);
					} else {

						writer.println(line);
					}

					lineNumber++;
				}

				hasIncrementedBuildNumber = true;

				writer.flush();
			} catch (IOException | SecurityException e) {

				params.getLogger().log(Level.WARNING,
						"The plug-in configuration file " + pluginConfigurationFile + " could not be updated", e);

				throw new IllegalStateException("The plug-in configuration file " + pluginConfigurationFile
						+ " could not be updated", e);
			}
		}

		private final int getIncrementedBuildNumber() {

			return getExistingBuildNumber() + 1;
		}

		private final int getExistingBuildNumber() {

			// The whole line must match, so trailing spaces or any extra text make the existing
			// build number 0.
			Matcher m = Pattern.compile("buildnum=([0-9]+)").matcher(pluginConfigurationFileLines.get(buildNumberLineNumber));
			if (m.matches()) {

				return NativeTypeConversion.stringToInt(m.group(1), 0);
			} else {

				return 0;
			}
		}

		private final String getVersionIdentifier(int incrementedBuildNumber) {

			Matcher m = Pattern.compile("version=([0-9]+\\.[0-9]+)(?:\\.[0-9]+)?").
					matcher(pluginConfigurationFileLines.get(versionIdentifierLineNumber));

			if (m.matches()) {

				return m.group(1) + "." + incrementedBuildNumber;
			} else {

				return "0.0." + incrementedBuildNumber;
			}
		}
	}

	/**
	 * Reads plugin.properties from the root directory line by line and records where the buildnum=
	 * and version= lines are. Only the in-memory list is patched here; the file on disk is not
	 * touched.
	 */
	private static final PluginConfigurationFile getPluginConfigurationFile(Parameters params)
			throws IllegalArgumentException, IOException {

		File pluginConfigurationFile = new File(params.getPluginRootDirectory(), "plugin.properties");

		if (!pluginConfigurationFile.exists()) {

			throw new IllegalArgumentException("The plug-in configuration file " + pluginConfigurationFile
					+ " is missing.");
		} else if (pluginConfigurationFile.isDirectory()) {

			throw new IllegalArgumentException("The plug-in configuration file " + pluginConfigurationFile
					+ " is missing.");
		}

		List<String> pluginConfigurationFileLines = new ArrayList<String>();

		int buildNumberLineNumber = -1;
		int versionIdentifierLineNumber = -1;
		int lineNumber = 0;

		try (BufferedReader reader = JavaFileUtil.getBufferedUtf8Reader(pluginConfigurationFile)) {

			Iterator<String> fileLines = reader.lines().iterator();
			while (fileLines.hasNext()) {

				String line = fileLines.next();

				pluginConfigurationFileLines.add(line);

				// A later buildnum= or version= line replaces an earlier index, so with duplicates
				// only the last one is read and rewritten.
				if (line.startsWith("buildnum=")) {

					buildNumberLineNumber = lineNumber;
				} else if (line.startsWith("version=")) {

					versionIdentifierLineNumber = lineNumber;
				}

				lineNumber++;
			}
		}

		// -- now, patch up the configuration file as needed

		boolean addedExtra = false;

		// After reading, lineNumber equals the list size. For a five-line file, the blank line
		// goes at index 5 and buildnum=0 at 6, and a missing version line then follows at 7
		// without a second blank line.
		if (buildNumberLineNumber == -1) {

			addedExtra = true;

			pluginConfigurationFileLines.add("");
			lineNumber++;

			buildNumberLineNumber = lineNumber;

			pluginConfigurationFileLines.add("buildnum=0");
			lineNumber++;
		}

		if (versionIdentifierLineNumber == -1) {

			if (!addedExtra) {

				pluginConfigurationFileLines.add("");
				lineNumber++;
			}

			versionIdentifierLineNumber = lineNumber;

			pluginConfigurationFileLines.add("version=0.0.0");
			lineNumber++;
		}

		return new PluginConfigurationFile(pluginConfigurationFile, pluginConfigurationFileLines,
				buildNumberLineNumber, versionIdentifierLineNumber);
	}

	private static final void printUsage() {

		System.err.println("usage: util.admin.PluginPackageCreator [-rebuild|source]");
		System.err.println(" -rebuild: Use existing build number and version ID.");
		System.err.println(" -source:  Include source files (*.java, *.sass, etc.)");
		System.err.flush();
	}

	public static final PluginPackageCreator createInstance(Parameters params)
			throws IllegalArgumentException, NullPointerException {

		return new PluginPackageCreator(params);
	}

	public static final void main(String[] args) {

		ThreadsUtil.tryToSetCurrentThreadName("PluginPackageCreator");
		Util.basicInitForOtherProcess();

		Parameters params;
		try {

			// Bad or missing arguments come out of parsing as exceptions, which are reported with
			// the usage text instead of running.
			params = PluginPackageCreator.getStaticParameters(args);
		} catch (RuntimeException e) {

			System.err.println("Error: " + e.getMessage());
			printUsage();
			return;
		}

		PluginPackageCreator.createInstance(params).run();
	}

	private static final Parameters getStaticParameters(String[] args) {

		File pluginRootDirectory = null;

		// Unlike the interface default, command-line runs raise the build number unless -rebuild
		// is given.
		boolean incrementVersion = true;
		boolean includeSource = false;

		final int sz = args.length;

		for (int i = 0; i < sz; i++) {

			// The first argument is always taken as the root directory, even if it looks like an
			// option. Options after it are matched case-insensitively.
			if (i == 0) {

				pluginRootDirectory = new File(args[0]);
			} else {

				switch (args[i].toLowerCase()) {

					case "-rebuild": {

						incrementVersion = false;
						break;
					}
					case "-source": {

						includeSource = true;
						break;
					}
					default:
						throw new IllegalArgumentException("Unrecognized argument " + args[i] + ".");
				}
			}
		}

		if (pluginRootDirectory == null) {

			throw new IllegalArgumentException("No plug-in root directory specified.");
		}

		return new StaticParameters(pluginRootDirectory, incrementVersion, includeSource);
	}

	/**
	 * Null until validateParameters fills it; the later steps of run depend on it.
	 */
	private PluginConfigurationFile pluginConfigurationFile;

	private final Parameters params;

	private PluginPackageCreator(Parameters params) {

		Objects.requireNonNull(params, "Parameters");
		// The root and logger are checked at construction, so run can use them without null
		// checks.
		Objects.requireNonNull(params.getPluginRootDirectory(), "Plug-in root directory");
		Objects.requireNonNull(params.getLogger(), "Logger");

		this.params = params;
	}

	@Override
	public final void run() {

		// Any failure in the three steps, including the unchecked one from a failed rewrite, is
		// only logged, so callers of run never see an exception.
		try {

			validateParameters();

			incrementVersionIfRequested();

			createPluginPackage();
		} catch (Exception e) {

			params.getLogger().log(Level.SEVERE, "Failed to package plug-in", e);
		}
	}

	private final void validateParameters() throws IllegalArgumentException, IOException {

		final File root = params.getPluginRootDirectory();

		if (!root.exists()) {

			throw new IllegalArgumentException("There is no such directory " + root + ".");
		} else if (!root.isDirectory()) {

			throw new IllegalArgumentException(root
					+ " exists but is a file, not a directory.");
		}

		pluginConfigurationFile = getPluginConfigurationFile(params);

		params.getLogger().log(Level.INFO, "Preparing to package the "
				+ root.getName() + " plug-in.");
	}

	private final void incrementVersionIfRequested() throws IOException {

		if (params.incrementVersionBeforePackaging()) {

			incrementVersion();
		}
	}

	private final void createPluginPackage() throws IOException {

		// With a root at plugins/foo and version 1.2.42, the package becomes
		// plugins/foo-1.2.42.zip beside the directory.
		final String versionIdentifier = pluginConfigurationFile.getVersionIdentifier();

		final File root = params.getPluginRootDirectory();
		final File rootParent = root.getParentFile();
		final File packageZipFile = new File(rootParent, (root.getName()
				+ "-" + versionIdentifier + ".zip"));

		if (packageZipFile.exists()) {

			// just a warning
			params.getLogger().log(Level.WARNING, "The plug-in package "
					+ packageZipFile + " exists and will be overwritten.");
		}

		// The entry namer is given the parent directory rather than the root.
		CompressionUtil.zip(getAllInputFiles(), packageZipFile,
				CompressionUtil.getRelativePathZipEntryNamer(rootParent));

		params.getLogger().log(Level.INFO, "Created plug-in package " + packageZipFile);
	}

	// -- private code that does the real work

	private final void incrementVersion() throws IOException {

		pluginConfigurationFile.updateWithIncrementedBuildNumberAndVersion(params);
	}

	private final File[] getAllInputFiles() {

		List<File> ret = new ArrayList<File>();

		// Guava's breadth-first traversal also yields the root and every subdirectory. includeFile
		// drops the directories, and files reach the ZIP in traversal order.
		for (File file: Files.fileTraverser().breadthFirst(params.getPluginRootDirectory())) {

			if (includeFile(file)) {

				ret.add(file);
			}
		}

		File[] arr = new File[ret.size()];
		ret.toArray(arr);

		return arr;
	}

	private final boolean includeFile(File file) {

		// Checks run in order: directories are dropped without logging, garbage files and files in
		// hidden directories are logged as excluded, and source files are dropped silently when
		// sources are left out. Messages are passed as suppliers, so they are only built when INFO
		// is enabled.
		if (file.isDirectory()) {

			return false;
		} else if (appearsToBeGarbageFile(file) || isInHiddenDirectory(file)) {

			params.getLogger().log(Level.INFO, () -> " Excluding file " + file);

			return false;
		} else if (!params.includeSourceFiles() && appearsToBeSourceFile(file)) {

			return false;
		}

		params.getLogger().log(Level.INFO, () -> " Including file " + file);

		return true;
	}

	private final boolean isInHiddenDirectory(File file) {

		final File root = params.getPluginRootDirectory();

		// Walks up from the file's parent and stops before the root, so only dot-named directories
		// inside the tree count; a root whose own name starts with a dot does not exclude
		// anything.
		for (File dir = file.getParentFile(); dir != null && !dir.equals(root); dir = dir.getParentFile()) {

			if (dir.getName().startsWith(".")) {

				return true;
			}
		}

		return false;
	}

	private final boolean appearsToBeGarbageFile(File file) {

		String name = file.getName();

		// The leading-dot test catches dotfiles themselves, while isInHiddenDirectory catches
		// files under dot-named directories.
		if (name.startsWith("#")
				|| name.startsWith("~")
				|| name.startsWith(".")
				|| name.endsWith(".orig")) {

			return true;
		} else {

			return false;
		}
	}

	private final boolean appearsToBeSourceFile(File file) {

		String name = file.getName();

		// Only consulted when source files are left out. The last two names are matched exactly
		// rather than by suffix.
		if (name.endsWith(".java")
				|| name.endsWith(".sass")
				|| name.endsWith(".scss")
				|| name.endsWith(".utf8")
				|| name.equals("config.rb")
				|| name.equals("makecss")) {

			return true;
		} else {

			return false;
		}
	}
}
