/*
 * Generates per-tag Java classes and a JSON tag configuration from the classes found in a set of
 * packages, compiles them, compares the results with an existing jar and the installed JSON file,
 * and installs a new jar and JSON when they differ or when forced. main parses the command line
 * into a configured instance that holds a temporary directory, a log and the comparison and
 * destination paths. runAndReturnStatus then drives a fixed sequence: scan packages, generate
 * sources and JSON through TagCollectionSourceGenerator, compile, compare, package and install.
 * The generated source list is the state that the later phases share, and each phase wraps its
 * failures in an exception naming that phase, which main turns into the exit code. An instance
 * runs once, and close deletes the temporary directory unless intermediate files are to be kept.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.google.common.base.Splitter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.CompressionUtil;
import com.bralatix.sdk.util.Difference;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.LogOptions;
import com.bralatix.sdk.util.log.LogWriter;
import com.bralatix.sdk.util.log.NamedLogWriter;
import com.bralatix.sdk.util.log.OtherLogType;
import com.bralatix.sdk.util.log.TeeLogWriter;
import com.bralatix.tools.codegen.java.JavaCodeGenUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticListener;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

import org.apache.commons.io.output.TeeWriter;
import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;
import tsi.config.SpecialConfigurationProperty;

/**
 * Tool to automate the entire "Generate new jar with tags" process by generating
 * per-tag Java classes, compiling them, comparing the new JSON file to the old and
 * new folder+jar to the old for safety checking, and, assuming everything looks OK,
 * installing the new jar and JSON into the existing distribution.
 * <p>
 * This should generally be run after adding new classes or modifying/removing
 * existing classes to ensure that the correct tags exist. The new jar file is copied
 * to its intended location (<tt>lib/sdltags.jar</tt>) by default, replacing any
 * existing jr with the same name.
 * <p>
 * Always use <tt>-n</tt> the first time to do a dry run and check that the log looks
 * correct.
 * <p>
 * See USAGE for options.
 */
public final class TagCollectionBuilder implements Runnable, AutoCloseable {
	
	/**
	 * Joined with dots into VERSION_ID, so 1, 1 and 2 give "1.1.2"; GENERATOR_PRODUCT_NAME ends
	 * with it, and the manifest's Created-By attribute starts with that name.
	 */
	private static final int VERSION_MAJOR = 1, VERSION_MINOR = 1, VERSION_SUB = 2;
	
	public static String VERSION_ID = VERSION_MAJOR+"."+VERSION_MINOR+"."+VERSION_SUB;
	public static String GENERATOR_PRODUCT_NAME = "Traction Software " + TagCollectionBuilder.class.getSimpleName() + " " + VERSION_ID;

	/**
	 * Printed by printUsage, which main calls only when the failure phase is SETUP.
	 */
	private static final String USAGE = "usage: " + TagCollectionBuilder.class.getName() + " [-p package] [-v] [-n] [-j jarfile] [packages]";

	private static final String USAGE_DETAILS =
	          "      -p --package\n"
			+ "         Destination package for generated classes. Defaults to com.bralatix.sdk.sdl.tag.auto.\n"
			+ "      -j --jar-file-path\n"
			+ "         The destination path for the new .jar file. The default is lib/sdltags.jar so that it will be "
			+ "         installed in the new location.\n"
			+ "      -a --auto-json-file-name\n"
			+ "         The name of the .json file that will contain the SDL Tag configurations. Defaults to auto.json.\n"
			+ "      -c --compare-jar-file\n"
			+ "         The path to the existing .jar file. The existing .jar file's contents will be compared to the "
			+ "         generated files to find out whether any files have been removed, added or modified. If no differences "
			+ "         are found, the process stops before the new .jar file is created. Defaults to the new .jar file path, "
			+ "         so it does not need to be specified unless the destination path for the new .jar file is different to "
			+ "         the original location.\n"
			+ "      -v --verbose\n"
			+ "        Verbose mode. All logging output is redirected to the console.\n"
			+ "      -l --leave-intermediate\n"
			+ "        Leave intermediate files in place.\n"
			+ "      -f --force\n"
			+ "        Force installation of a new .jar file and .json file even the newly generated tags are identical.\n"
			+ "      -n --dry-run\n"
			+ "        Generate all .java files, compile .class files, generate the tag configuration JSON file, and compare "
			+ "        the original .jar file to the new files, but do not actually generate the final destination .jar file.\n"
			+ "      packages\n"
			+ "        Packages to be processed. These should correspond to packages that are in the classpath for the host "
			+ "        JVM. Defaults to com.bralatix.sdk.\n"
			;

	/**
	 * Used both for the generated file in the temporary tree and for the installed file under
	 * config/sdl/tags.
	 */
	private static final String DEFAULT_JSON_FILE_NAME = "auto.json";

	/**
	 * Orders names part by part after splitting them with JavaCodeGenUtil.FQ_NAME_SPLITTER,
	 * ignoring case; when one name's parts are a prefix of the other's, the one with fewer parts
	 * sorts first, e.g. parts [a, B] before [A, b, c]. logAndCompileMapDiffs uses it to sort the
	 * added and removed names before logging them.
	 */
	static final Comparator<String> TAG_NAME_ORDER = new Comparator<String>() {
		@Override
		public final int compare(String tagName1, String tagName2) {
			List<String> parts1 = JavaCodeGenUtil.FQ_NAME_SPLITTER.splitToList(tagName1);
			List<String> parts2 = JavaCodeGenUtil.FQ_NAME_SPLITTER.splitToList(tagName2);
			int len1 = parts1.size();
			int len2 = parts2.size();
			int min = Math.min(len1, len2);
			for (int i = 0; i < min; ++i) {
				int comp = String.CASE_INSENSITIVE_ORDER.compare(parts1.get(i), parts2.get(i));
				if (comp != 0) return comp;
			}
			return Integer.compare(len1, len2);
		}
	};
	
	/**
	 * Forward-only cursor over the command-line arguments; current is the index of the next
	 * argument to hand out.
	 */
	private static final class Args {
		private final String[] args;
		private final int len;
		private int current = 0;
		private Args(String[] args) {
			this.args = args;
			len = args.length;
		}
		public final boolean hasNext() {
			if (current < len) return true;
			else return false;
		}
		public final String next() {
			return args[current++];
		}
		/**
		 * Consumes the value that follows an option flag. When none is left, current equals len,
		 * so args[current-1] is the flag itself and the message names it; the
		 * IllegalArgumentException becomes a SETUP failure in createInstance(Args).
		 */
		public final String getPairedX(String requiredPropertyDescription) {
			if (hasNext()) {
				return next();
			} else {
				throw new IllegalArgumentException(args[current-1] + requiredPropertyDescription);
			}
		}
	}

	/**
	 * Lifecycle of one builder: runAndReturnStatus moves WAITING to RUNNING exactly once and ends
	 * in one of the COMPLETE states, which printSummary reads.
	 */
	private enum State {
		WAITING, RUNNING, COMPLETE_SUCCESS, COMPLETE_FAILURE;
	}
	
	/**
	 * Declared in pipeline order; main exits with ordinal()+1, so SETUP gives 1 and INSTALLATION
	 * gives 6, and reordering these constants changes the exit codes.
	 */
	private enum FailurePhase {
		/**
		 * Bad values for things like paths, etc.
		 */
		SETUP,
		/**
		 * issues figuring out and generating the Java source files.
		 */
		GENERATION,
		/**
		 * Issues interacting with the compilation toolchain or compiling the source files.
		 */
		COMPILATION,
		/**
		 * Issues comparing old and new jar files and source file sets.
		 */
		COMPARISON,
		/**
		 * Issues generating the new .jar file.
		 */
		PACKAGING,
		/**
		 * Issues installing the new .jar file and JSON file.
		 */
		INSTALLATION;
	}
	
	/**
	 * Checked exception that records which phase failed; runAndReturnStatus wraps each phase's
	 * IOException or RuntimeException in one of these.
	 */
	private static final class TagCollectionBuildFailureException extends Exception {

		private static final long serialVersionUID = -9065904899950812826L;
		
		private final FailurePhase phase;
		
		private TagCollectionBuildFailureException(FailurePhase phase) {
			super();
			this.phase = phase;
		}
		
		private TagCollectionBuildFailureException(Throwable cause, FailurePhase phase) {
			super(cause);
			this.phase = phase;
		}

		public final FailurePhase phase() {
			return phase;
		}
		
	}
	
	/**
	 * Log writer bound to one file; toString returns the file path so logStartup's "Logging to"
	 * line shows where output goes.
	 */
	private static final class TagCollectionBuilderLogWriter extends NamedLogWriter {

		private final File logFile;

		private TagCollectionBuilderLogWriter(File logFile, TeeLogWriter tee) {
			super(tee, "tag-collection-builder", "TagCollectionBuilder output");
			this.logFile = logFile;
			this.setEnabled(true);
		}
		
		@Override
		public final String toString() {
			return logFile.toString();
		}

	}
	
	/**
	 * Flattened view of a tag configuration JSON: tag name to its class value, and each alias to
	 * the tag name that declares it; both maps keep the JSON's entry order.
	 */
	private static final class JsonData {
		public final Map<String, String> tagName2classSpec;
		public final Map<String, String> alias2Name;
		static final JsonData get(JsonObject obj) {
			// "config/sdl/tags" is looked up as a single top-level key, not as a nested path; a
			// missing key or a non-object value throws a RuntimeException, which compareJsonFiles
			// handles differently for the old and new files.
			final JsonObject tags = obj.get("config/sdl/tags").getAsJsonObject();
			final Map<String, String> tagName2classSpec = new LinkedHashMap<>(tags.size());
			final Map<String, String> alias2Name = new LinkedHashMap<>(tags.size());
			for (Map.Entry<String, JsonElement> e : tags.entrySet()) {
				JsonObject tagObj = e.getValue().getAsJsonObject();
				final String tagName = e.getKey();
				tagName2classSpec.put(tagName, tagObj.get("class").getAsString());
				final JsonElement aliasesObj = tagObj.get(SpecialConfigurationProperty.ALIASES.key);
				if (aliasesObj != null) {
					// The aliases value is one string split into trimmed, non-empty elements; if
					// two tags list the same alias, the tag read later wins.
					StringUtil.getTrimmedNonEmptyListElements(aliasesObj.getAsString())
					          .forEach(oldAlias -> alias2Name.put(oldAlias, tagName));
				}
			}
			return new JsonData(tagName2classSpec, alias2Name);
		}
		JsonData(Map<String, String> tagName2classSpec, Map<String, String> alias2Name) {
			this.tagName2classSpec = tagName2classSpec;
			this.alias2Name = alias2Name;
		}
	}
	
	/**
	 * Command-line entry point: exit code 0 on success, otherwise the failed phase's ordinal plus
	 * one.
	 */
	public static final void main(final String args[]) {
		// Server configuration is initialised before createInstance, ahead of anything else the
		// run does.
		ConfigurationManager.initServerConfiguration();
		FailurePhase failurePhase;
		// Try-with-resources makes close run, and so clean the temporary directory, whether the
		// build succeeds or throws.
		try (
			final TagCollectionBuilder builder = createInstance(new Args(args));
		) {
			System.out.println(builder);
			builder.runAndReturnStatus();
			failurePhase = null;
		} catch (TagCollectionBuildFailureException e) {
			failurePhase = e.phase();
			e.printStackTrace(System.err);
		}
		
		final int exitCode;
		if (failurePhase == null) {
			exitCode = 0;
		} else {
			if (failurePhase == FailurePhase.SETUP) {
				printUsage();
			}
			// For example, a failed comparison (COMPARISON, ordinal 3) exits with 4.
			exitCode = failurePhase.ordinal() + 1;
		}
		System.exit(exitCode);
	}
	
	/**
	 * Applies defaults, validates paths and names, then creates the temporary directory tree and
	 * the log before building the instance. Bad arguments surface as IllegalArgumentException, and
	 * I/O problems as UncheckedIOException.
	 */
	public static final TagCollectionBuilder createInstance(
		Set<String> processPackages,
		String destinationPackage,
		String destinationJarFilePath,
		String compareJarFilePath,
		String jsonFileName,
	    boolean dryRun,
	    boolean verbose,
	    boolean leaveIntermediate,
	    boolean forceNewJar
	) {
		// A null or empty package set and a null destination package fall back to the same
		// defaults that createInstance(Args) starts from.
		if (CollectionsUtil.isNullOrEmpty(processPackages)) {
			processPackages = defaultProcessPackages();
		}
		if (destinationPackage == null) {
			destinationPackage = "com.bralatix.sdk.sdl.tag.auto";
		}
		// The name is resolved under config/sdl/tags in both the temporary and the installed tree,
		// so only a bare file name is accepted; a blank name becomes auto.json.
		if (StringUtils.isBlank(jsonFileName)) {
			jsonFileName = DEFAULT_JSON_FILE_NAME;
		} else if (StringUtils.containsAny(jsonFileName, new char[] { '/', '\\', ':' })) {
			throw new IllegalArgumentException("JSON file name '" + jsonFileName + "' must just be a file name (must not contain /, \\ or :).");
		}
		// Yields null when the path is "-", which makes compareJarContents skip the jar comparison
		// and report a difference.
		final File compareJarFile = getOriginalJarFileForComparison(compareJarFilePath);
		final File destinationJarFile = new File(destinationJarFilePath);
		// The destination directory is checked and created unless the comparison jar is the
		// destination (its directory then exists), and never on a dry run.
		if (compareJarFile == null || !JavaFileUtil.areSameFiles(compareJarFile, destinationJarFile)) {
			if (destinationJarFile.isDirectory()) {
				throw new IllegalArgumentException("Destination .jar file exists and is a directory.");
			} else if (!dryRun) {
				try {
					JavaFileUtil.checkAndCreateDir(destinationJarFile.getParent(), "destination .jar file directory");
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}
		final File rootTempDirectory, outputDirectory;
		final NamedLogWriter log;
		try {
			// The temporary tree must exist before generation: the package directory receives the
			// sources, and config/sdl/tags receives the JSON at the path getJsonFile builds.
			rootTempDirectory = createRootTempDirectory();
			outputDirectory = createOutputDirectory(rootTempDirectory, destinationPackage);
			Files.createDirectories(rootTempDirectory.toPath().resolve(Path.of("config", "sdl", "tags")));
			log = createLog();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new TagCollectionBuilder(destinationPackage, processPackages, rootTempDirectory, outputDirectory,
				compareJarFile, destinationJarFile, jsonFileName,
				log, dryRun, verbose, leaveIntermediate, forceNewJar);
	}

	private static final File defaultClassFileRootDirectory() {
		return new File("src");
	}
	
	private static final Set<String> defaultProcessPackages() {
		return Set.of("com.bralatix.sdk");
	}
	
	/**
	 * The log file goes to logs/tag-collection-builder.log relative to the working directory, and
	 * that directory is created if needed.
	 */
	private static final NamedLogWriter createLog() throws IOException {
		final File logsDirectory = new File("logs");
		JavaFileUtil.checkAndCreateDir(logsDirectory, "logs folder");
		final File logFile = new File(logsDirectory, "tag-collection-builder.log");
		return createLog(logFile);
	}
	
	/**
	 * Wraps a single file-backed LogWriter in a tee inside the named writer.
	 */
	private static final NamedLogWriter createLog(File logFile) {
		final TeeLogWriter tee = new TeeLogWriter("tag-generator2");
		tee.add(new LogWriter(logOptions(logFile)));
		return new TagCollectionBuilderLogWriter(logFile, tee);
	}
	
	/**
	 * Builds the file log's options from string properties, as createOptions expects them, naming
	 * the given log file.
	 */
	private static final LogOptions logOptions(File logFile) {
		final Map<String, String> optionsMap = new HashMap<>();
		optionsMap.put("enabled", String.valueOf(true));
		optionsMap.put("maxsizemb", String.valueOf(-1));
		optionsMap.put("autodate", String.valueOf(false));
		optionsMap.put("autosize", String.valueOf(false));
		optionsMap.put("autozip", String.valueOf(false));
		optionsMap.put("filename", logFile.getPath());
		return OtherLogType.createInstance("tag-generator").createOptions(SimpleProperties.asGetProperty(optionsMap));
	}
	
	/**
	 * Checks that the comparison jar exists, is a regular file and is readable, so a bad path
	 * fails during setup, not later during comparison.
	 */
	private static final File getOriginalJarFileForComparison(String originalJarFilePath) {
		if ("-".equals(originalJarFilePath)) {
			return null;
		}
		final File originalJarFile = new File(originalJarFilePath);
		if (!originalJarFile.exists()) {
			throw new IllegalArgumentException("The comparison .jar file " + originalJarFile + " does not exist.");
		} else if (!originalJarFile.isFile()) {
			throw new IllegalArgumentException("The comparison .jar file " + originalJarFile + " is not a file.");
		} else if (!originalJarFile.canRead()) {
			throw new IllegalArgumentException("The comparison .jar file " + originalJarFile + " is not readable.");
		}
		return originalJarFile;
	}
	
	/**
	 * Parses flags in any order; the comparison jar defaults to lib/sdltags.jar, the destination's
	 * default, and keeps that value even when -j changes the destination, unless -c is given too.
	 */
	private static final TagCollectionBuilder createInstance(Args args) throws TagCollectionBuildFailureException {
		try {
			final Set<String> processPackages = new LinkedHashSet<>();
			String destinationPackage = "com.bralatix.sdk.sdl.tag.auto";
			String destinationJarFilePath = "lib" + File.separator + "sdltags.jar";
			String compareJarFilePath = destinationJarFilePath;
			String jsonFileName = DEFAULT_JSON_FILE_NAME;
			boolean dryRun = false, verbose = false, leaveIntermediate = false, forceNewJar = false;
			// Any argument that matches no case, including an unrecognised option, is added as a
			// package to process.
			while (args.hasNext()) {
				final String arg = args.next();
				switch (arg) {
					case "-p":
					case "--package":
						destinationPackage = args.getPairedX("destination package for generated classes");
						continue;
					case "-j":
					case "--jar-file-path":
						destinationJarFilePath = args.getPairedX("destination .jar file name or path");
						continue;
					case "-a":
					case "--auto-json-file-name":
						jsonFileName = args.getPairedX("the name of the .json file that will contain the SDL Tag configurations");
						continue;
					case "-c":
					case "--compare-jar-file":
						compareJarFilePath = args.getPairedX(".jar file to compare with");
						continue;
					case "-v":
					case "--verbose":
						verbose = true;
						continue;
					case "-l":
					case "--leave-intermediate":
						leaveIntermediate = true;
						continue;
					case "-f":
					case "--force":
					case "--force-jar":
						forceNewJar = true;
						continue;
					case "-n": case "--dry-run": case "--preview":
						dryRun = true;
						continue;
					default:
						processPackages.add(arg);
				}
			}
			return createInstance(processPackages, destinationPackage, destinationJarFilePath, compareJarFilePath, jsonFileName, dryRun, verbose, leaveIntermediate, forceNewJar);
		} catch (IllegalArgumentException e) {
			throw new TagCollectionBuildFailureException(e, FailurePhase.SETUP);
		}
	}
	
	/**
	 * Print program invocation help.
	 */
	private static final void printUsage() {
		System.out.println(USAGE);
	}

	private static final File createRootTempDirectory() throws IOException {
		return Files.createTempDirectory("generated-tags-").toFile();
	}
	
	/**
	 * Joins the package name's parts with the platform separator and creates that directory under
	 * the temporary root, where the generated sources are written.
	 */
	private static final File createOutputDirectory(File rootTempDirectory, String packageName) throws IOException {
		String outputDirectoryRelativePath = StringUtil.join(JavaCodeGenUtil.FQ_NAME_SPLITTER.split(packageName), File.separatorChar);
		final Path outputDirectory = rootTempDirectory.toPath().resolve(outputDirectoryRelativePath);
		Files.createDirectories(outputDirectory);
		return outputDirectory.toFile();
	}
	
	/**
	 * Finds the .class file that compilation places beside each generated .java source;
	 * filesToAddToJar and compareJarContents both rely on that location.
	 */
	private static final File withNewExtension(File file, String newExtension) {
		return new File(JavaFileUtil.stripExtension(file.getPath()) + "." + newExtension);
	}
	
	/**
	 * Right-aligns a count to four characters, e.g. 7 becomes "   7", and a type never recorded
	 * shows as "   0"; longer numbers are not truncated.
	 */
	private static final String formatCount(EnumMap<Difference.Type, Integer> counts, Difference.Type type) {
		return StringUtils.leftPad(counts.getOrDefault(type, 0).toString(), 4, ' ');
	}
	
	/**
	 * Exhaustive switch expression with no default, so adding a Difference.Type constant stops
	 * compilation here until it gets a label.
	 */
	private static final String getDiffOperationDescriptionForLogging(Difference.Type diffType) {
		return switch (diffType) {
			case ADDED     -> "Added";
			case REMOVED   -> "Removed";
			case SAME      -> "Left";
			case CHANGED   -> "Changed";
		};
	}
	
	/**
	 * Guards the once-only run: runAndReturnStatus refuses to start unless this is still WAITING.
	 */
	private final AtomicReference<State> state = new AtomicReference<>(State.WAITING);
	/**
	 * What we are generating.
	 */
	private final String destinationPackage;
	/**
	 * Packages scanned for classes.
	 */
	private final Set<String> processPackages;
	/**
	 * Root of everything that is packaged; jar entry names are paths relative to it, which
	 * compareJarContents relies on to map old entries back to files.
	 */
	private final File rootTempDirectory;
	/**
	 * Package directory under rootTempDirectory where the generator writes the .java files.
	 */
	private final File generatedJarFileDirectory;
	/**
	 * Null when comparison is disabled with "-".
	 */
	private final File compareJarFile;
	private final File destinationJarFile;
	/**
	 * Packaging writes the jar here first, and install then moves it to destinationJarFile.
	 */
	private final File tempJarFile;
	private final String jsonFileName;
	/**
	 * Generator writes here.
	 */
	private final NamedLogWriter log;
	private final boolean dryRun, verbose, leaveIntermediate, forceNewJar;
	/**
	 * Set by the generation phase and read by compile, compareJarContents and filesToAddToJar, so
	 * those must run after generation.
	 */
	private List<File> sourceFiles;
	/**
	 * Sends each compiler diagnostic to the log.
	 */
	private final DiagnosticListener<JavaFileObject> compilerDiagnosticListener = new DiagnosticListener<JavaFileObject>() {
		@Override
		public final void report(Diagnostic<? extends JavaFileObject> diagnostic) {
			log.println(diagnostic);
		}
	};
	/**
	 * Written when the timer resource closes and read by logCompletion.
	 */
	private long elapsedNanos;
	
	public TagCollectionBuilder(
		String destinationPackage, Set<String> processPackages,
		File rootTempDirectory, File generatedJarFileDirectory,
		File compareJarFile, File destinationJarFile,
		String jsonFileName,
		NamedLogWriter log,
		boolean dryRun, boolean verbose, boolean leaveIntermediate, boolean forceNewJar
	) {
		super();
		this.destinationPackage = destinationPackage;
		this.processPackages = processPackages;
		this.rootTempDirectory = rootTempDirectory;
		this.generatedJarFileDirectory = generatedJarFileDirectory;
		this.compareJarFile = compareJarFile;
		this.destinationJarFile = destinationJarFile;
		// The temporary jar keeps the destination's file name but sits in the temporary root.
		this.tempJarFile = new File(rootTempDirectory, destinationJarFile.getName());
		this.jsonFileName = jsonFileName;
		this.log = log;
		this.dryRun = dryRun;
		this.verbose = verbose;
		this.leaveIntermediate = leaveIntermediate;
		this.forceNewJar = forceNewJar;
	}
	
	@Override
	public final String toString() {
		return new StringBuilder()
				.append(getClass().getSimpleName())
				.append(":[")
				.append(StringUtil.join(processPackages, ','))
				.append("] => ")
				.append(destinationPackage)
				.append(" (using ")
				.append(rootTempDirectory)
				.append(')')
				.toString();
	}
		
	/**
	 * Runnable entry point: failures are printed to standard error instead of thrown, though
	 * Errors still propagate.
	 */
	@Override
	public final void run() {
		try {
			runAndReturnStatus();
		} catch (TagCollectionBuildFailureException | RuntimeException e) {
			e.printStackTrace(System.err);
		}
	}
	
	/**
	 * Deletes the whole temporary tree unless leaveIntermediate is set; main calls this through
	 * try-with-resources.
	 */
	@Override
	public final void close() {
		if (leaveIntermediate) {
			console("Leaving intermediate files in " + rootTempDirectory);
		} else {
			console("Cleaning up intermediate files in " + rootTempDirectory);
			JavaFileUtil.nuke(rootTempDirectory);
		}
	}
	
	/**
	 * Runs the phases in order and stops at the first failure, wrapping it with its phase. A
	 * second call throws IllegalStateException because the state is no longer WAITING.
	 */
	private final void runAndReturnStatus() throws TagCollectionBuildFailureException {
		if (state.compareAndSet(State.WAITING, State.RUNNING) == false) {
			throw new IllegalStateException(state.get().toString());
		}
		logStartup();
		// Try-with-resources closes the timer before the catch and finally blocks run, so
		// elapsedNanos is set by the time printSummary logs it.
		try (
			final Resource recordTime = startTimer();
		) {
			final Set<Class<?>> classes;
			try {
				classes = processPackages();
			} catch (IOException | RuntimeException e) {
				throw new TagCollectionBuildFailureException(e, FailurePhase.SETUP);
			}
			try {
				sourceFiles = TagCollectionSourceGenerator.createTags(
					generatedJarFileDirectory,
					destinationPackage,
					classes,
					getJsonFile(),
					log,
					verbose);
			} catch (IOException | RuntimeException e) {
				throw new TagCollectionBuildFailureException(e, FailurePhase.GENERATION);
			}
			try {
				compile();
			} catch (IOException | RuntimeException e) {
				throw new TagCollectionBuildFailureException(e, FailurePhase.COMPILATION);
			}
			final boolean same;
			try {
				same = compare();
			} catch (IOException | RuntimeException e) {
				throw new TagCollectionBuildFailureException(e, FailurePhase.COMPARISON);
			}
			// Packaging and installation run when anything differs; when everything matches they
			// run only with -f. A dry run still takes this path, but packageResults and install
			// return early.
			final boolean buildNewJar;
			if (same) {
				if (forceNewJar) {
					buildNewJar = true;
					console("No differences found, but still installing new .jar + .json files (\"force\" mode).");
				} else {
					buildNewJar = false;
					console("No differences found; skipping .jar + .json file installation (use -f to force).");
				}
			} else {
				buildNewJar = true;
			}
			if (buildNewJar) {
				try {
					packageResults();
				} catch (IOException | RuntimeException e) {
					throw new TagCollectionBuildFailureException(e, FailurePhase.PACKAGING);
				}
				try {
					install();
				} catch (IOException | RuntimeException e) {
					throw new TagCollectionBuildFailureException(e, FailurePhase.INSTALLATION);
				}
			}
			state.set(State.COMPLETE_SUCCESS);
		} catch (TagCollectionBuildFailureException | RuntimeException | Error e) {
			logError(e, "Process failed.");
			state.set(State.COMPLETE_FAILURE);
			throw e;
		} finally {
			printSummary();
		}
	}
	
	/**
	 * Goes to the console only in verbose mode but always to the log.
	 */
	private final void logInfo(String message) {
		if (verbose) {
			System.out.println(message);
		}
		Debug.formatInfo(log, message);
	}
	
	/**
	 * The console gets only the message, while the log also gets the full stack trace.
	 */
	private final void logError(Throwable e, String message) {
		System.err.println("[ERROR] " + message);
		log.println("[ERROR] " + message + ":");
		e.printStackTrace(log);
	}
	
	private final void console(String message) {
		System.out.println(message);
		log.println(message);
	}
	
	/**
	 * Returns a resource whose close records the elapsed time since this call.
	 */
	private final Resource startTimer() {
		final long startNanos = System.nanoTime();
		return ResourceUtil.createResourceWithTaskOnClose(
			() -> stopTimer(startNanos)
		);
	}
	
	private final void stopTimer(long startNanos) {
		final long endNanos = System.nanoTime();
		elapsedNanos = endNanos - startNanos;
	}
	
	/**
	 * Collects classes from each requested package tree into one set, so duplicates are kept once,
	 * in discovery order.
	 */
	private final Set<Class<?>> processPackages() throws IOException {
		final Set<Class<?>> classes = new LinkedHashSet<>();
		for (String packageSpec : processPackages) {
			addClassesFromPackage(packageSpec, classes);
		}
		return classes;
	}
	
	/**
	 * Path of the generated JSON inside the temporary tree; getDestinationJsonFile is the same
	 * relative path under the working directory's config folder.
	 */
	private final File getJsonFile() {
		return JavaFileUtil.getDescendant(rootTempDirectory, "config", "sdl", "tags", jsonFileName);
	}
	
	private final File getDestinationJsonFile() {
		return JavaFileUtil.getDescendant(new File("config"), "sdl", "tags", jsonFileName);
	}

	private final void logFileDiff(
		Difference.Type diffType,
		File file
	) {
		logInfo(getDiffOperationDescriptionForLogging(diffType) + " " + file.getName());
	}

	private final void logConfigDiff(
		Difference.Type diffType,
		String typeName, String configName
	) {
		logInfo(getDiffOperationDescriptionForLogging(diffType) + " "
		      + typeName + " " + configName);
	}
	
	/**
	 * Prints a startup banner and announces the dry-run, force and cleanup settings in effect.
	 */
	private final void logStartup() {
		System.out.println("Logging to " + log);
		console("Starting " + getClass().getSimpleName() + " at " + new Date());
		console("Generated .java and .class files will be stored in " + generatedJarFileDirectory);
		if (dryRun) {
			console("This is a dry run: all operations will be performed normally, but the final .jar file and JSON tag configuration bundle will not be moved to their final locations.\n");
			if (forceNewJar) {
				console("Ignoring forced generation of new .jar file.");
			}
		} else {
			if (forceNewJar) {
				console("Forcing generation of new .jar file, even if no diffs are found.");
			}
		}
		if (!leaveIntermediate) {
			console("Intermediate files will be cleaned up at the end of this process. Use -l to leave them in place for later inspection.\n");
		}
	}
	
	/**
	 * Prints the processed packages and the outcome with the elapsed time, tagging dry runs.
	 */
	private final void logCompletion(String statusPrefix) {
		console("Processed packages: " + StringUtil.join(processPackages, ", "));
		if (dryRun) {
			statusPrefix += " (\"dry run\")";
		}
		console(statusPrefix + " in " + DurationFormats.getFormattedNanos(elapsedNanos) + " at " + new Date());
		log.println();
	}
	
	/**
	 * Breadth-first walk: each package's direct subpackages are queued by the callback and
	 * processed after the current level, and direct classes are loaded as they are reported.
	 */
	private final void addClassesFromPackage(String rootPackageSpec, Set<Class<?>> classes) throws IOException {
		final Queue<String> packages = new LinkedList<>();
		packages.offer(rootPackageSpec);
		while (!packages.isEmpty()) {
			String packageSpec = packages.poll();
			logInfo("Processing package " + packageSpec);
			addClassesFromPackageImpl(packageSpec, classes, packages);
		}
	}

	private final void addPackage(Queue<String> packages, String packageSpec, String newPackageName) {
		packages.offer(packageSpec + "." + newPackageName);
	}
	
	private final void addClassesFromPackageImpl(String packageSpec, Set<Class<?>> classes, Queue<String> packages) throws IOException {
		JavaCodeGenUtil.forEachDirectPackageMember(
			packageSpec,
			packageName -> this.addPackage(packages, packageSpec, packageName),
			className -> this.addClass(packageSpec, classes, className)
		);
	}
	
	/**
	 * Loads the class by its fully qualified name, which initialises it; names that cannot be
	 * found are skipped, and anonymous classes are left out.
	 */
	private final void addClass(String packageSpec, Set<Class<?>> classes, String className) {
		try {
			final Class<?> cls = Class.forName(packageSpec + "." + className);
			if (!cls.isAnonymousClass()) {
				classes.add(cls);
			}
		} catch (ClassNotFoundException e) {
			// ignore
		}
	}
	
	private final void printSummary() {
		switch (state.get()) {
		case COMPLETE_SUCCESS:
			logCompletion("Completed successfully");
			break;
		case COMPLETE_FAILURE:
			logCompletion("Aborted with errors");
			break;
		default:
			// noop
			break;
		}
	}
	
	/**
	 * Compiles the generated sources with the system Java compiler against the running JVM's
	 * classpath; no output directory is set, and later phases expect each .class file beside its
	 * source.
	 */
	private final void compile() throws IOException {
		final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		try (
			final StandardJavaFileManager fileManager = compiler.getStandardFileManager(compilerDiagnosticListener, Locale.getDefault(), StandardCharsets.UTF_8);
		) {
			// The classpath is split on the platform path separator, so generated code sees the
			// same classes that were scanned by Class.forName.
			final List<File> classPathEntries = Splitter
				.on(System.getProperty("path.separator", ":"))
				.splitToStream(System.getProperty("java.class.path"))
				.map(File::new)
				.toList();
			fileManager.setLocation(StandardLocation.CLASS_PATH, classPathEntries);
			logInfo("Using classpath: " + StringUtil.join(classPathEntries, ':'));
			// Compiler text output goes to both standard error and the log.
			final TeeWriter out = new TeeWriter(new PrintWriter(System.err), log);
			final JavaCompiler.CompilationTask task = compiler.getTask(out, fileManager, compilerDiagnosticListener, null, null, fileManager.getJavaFileObjectsFromFiles(sourceFiles));
			console("Starting compilation.");
			Boolean success = task.call();
			// A false result becomes a RuntimeException, so runAndReturnStatus reports it as a
			// COMPILATION failure.
			if (!success) {
				throw new RuntimeException("Compilation failed (check log for details).");
			}
			console("Compilation completed successfully (" + sourceFiles.size() + " files)");
		}
	}
	
	/**
	 * Runs both comparisons before printing, so every count is shown even when the jar already
	 * differs; returns true only when the jar contents and the JSON both match.
	 */
	private final boolean compare() throws IOException {
		final EnumMap<Difference.Type, Integer> fileCounts = new EnumMap<>(Difference.Type.class);
		final boolean sameJar = compareJarContents(fileCounts);
		final EnumMap<Difference.Type, Integer> tagCounts = new EnumMap<>(Difference.Type.class);
		final EnumMap<Difference.Type, Integer> aliasCounts = new EnumMap<>(Difference.Type.class);
		final boolean sameJson = compareJsonFiles(tagCounts, aliasCounts);
		console("Comparison complete.");
		console("Tag Names:");
		console("     Added: " + formatCount(tagCounts, Difference.Type.ADDED));
		console("   Removed: " + formatCount(tagCounts, Difference.Type.REMOVED));
		console("  Modified: " + formatCount(tagCounts, Difference.Type.CHANGED));
		console(" Unchanged: " + formatCount(tagCounts, Difference.Type.SAME));
		console("Tag Aliases:");
		console("     Added: " + formatCount(aliasCounts, Difference.Type.ADDED));
		console("   Removed: " + formatCount(aliasCounts, Difference.Type.REMOVED));
		console("  Modified: " + formatCount(aliasCounts, Difference.Type.CHANGED));
		console(" Unchanged: " + formatCount(aliasCounts, Difference.Type.SAME));
		console("JAR File Contents (Files):");
		console("     Added: " + formatCount(fileCounts, Difference.Type.ADDED));
		console("   Removed: " + formatCount(fileCounts, Difference.Type.REMOVED));
		console("  Modified: " + formatCount(fileCounts, Difference.Type.CHANGED));
		console(" Unchanged: " + formatCount(fileCounts, Difference.Type.SAME));
		return sameJar && sameJson;
	}
	
	/**
	 * Returns true only when every old entry matches byte for byte and every new file has an
	 * entry. Old entries are mapped to files by their names relative to rootTempDirectory; then
	 * the JSON file and each source and .class file without an old entry are counted as ADDED.
	 * With no comparison jar this returns false, which forces packaging.
	 */
	private final boolean compareJarContents(EnumMap<Difference.Type, Integer> fileCounts) throws IOException {
		if (compareJarFile == null) {
			console("Skipping .jar file comparison.");
			return false;
		}
		boolean different = false;
		console("Comparing .jar file contents.");
		final Set<File> existing = new HashSet<>();
		try (final JarInputStream jarIn = new JarInputStream(Files.newInputStream(compareJarFile.toPath()))) {
			JarEntry entry = jarIn.getNextJarEntry();
			while (entry != null) {
				// Matches how packaging names entries, so an unchanged file maps back to the same
				// temporary path.
				final File parallelFile = new File(rootTempDirectory, entry.getName());
				existing.add(parallelFile);
				final Difference.Type result = compare(jarIn, parallelFile);
				if (result != Difference.Type.SAME) {
					different = true;
				}
				fileCounts.merge(result, 1, Integer::sum);
				entry = jarIn.getNextJarEntry();
			}
		}
		final File jsonFile = getJsonFile();
		if (!existing.contains(jsonFile)) {
			different = true;
			fileCounts.merge(Difference.Type.ADDED, 1, Integer::sum);
			logFileDiff(Difference.Type.ADDED, jsonFile);
		}
		for (File sourceFile : sourceFiles) {
			if (!existing.contains(sourceFile)) {
				fileCounts.merge(Difference.Type.ADDED, 1, Integer::sum);
				logFileDiff(Difference.Type.ADDED, sourceFile);
				if (!different) {
					different = true;
				}
			}
			File classFile = withNewExtension(sourceFile, "class");
			if (!existing.contains(classFile)) {
				fileCounts.merge(Difference.Type.ADDED, 1, Integer::sum);
				logFileDiff(Difference.Type.ADDED, classFile);
				if (!different) {
					different = true;
				}
			}
		}
		return !different;
	}
	
	/**
	 * Compares the installed JSON with the new one as tag and alias maps. A missing old file, or
	 * one whose structure cannot be read, counts as a difference and is not an error; an
	 * unreadable new file throws, failing the COMPARISON phase.
	 */
	private final boolean compareJsonFiles(
		EnumMap<Difference.Type, Integer> tagCounts,
		EnumMap<Difference.Type, Integer> aliasCounts
	)
		throws IOException {
		final File oldJsonFile = getDestinationJsonFile();
		if (! oldJsonFile.exists()) {
			console("Skipping JSON comparison (couldn't find old json file " + oldJsonFile + ").");
			return false;
		}
		final File newJsonFile = getJsonFile();
		console("Comparing JSON files.");
		logInfo("(" + oldJsonFile + " vs. " + newJsonFile + ")");
		
		final JsonObject oldJ;
		try (final Reader reader = Files.newBufferedReader(oldJsonFile.toPath())) {
			oldJ = JSONUtil.readJsonObject(reader);
		}
		final JsonObject newJ;
		try (final Reader reader = Files.newBufferedReader(newJsonFile.toPath())) {
			newJ = JSONUtil.readJsonObject(reader);
		}
		
		final JsonData oldData;
		try {
			oldData = JsonData.get(oldJ);
		} catch (RuntimeException e) {
			logError(e, "Unexpected JSON structure?");
			return false;
		}
		final JsonData newData;
		try {
			newData = JsonData.get(newJ);
		} catch (RuntimeException e) {
			throw new RuntimeException("Failed to read JSON from new JSON file " + newJsonFile, e);
		}
		final boolean hadTagDifferences   = logAndCompileTagDiffs  (oldData, newData, tagCounts);
		final boolean hadAliasDifferences = logAndCompileAliasDiffs(oldData, newData, aliasCounts);
		return !hadTagDifferences && !hadAliasDifferences;
	}
	
	/**
	 * Classifies the current jar entry: REMOVED when no generated file matches it, CHANGED when
	 * the bytes differ, otherwise SAME.
	 */
	private final Difference.Type compare(JarInputStream jarIn, File parallelFile) throws IOException {
		if (!parallelFile.exists()) {
			logFileDiff(Difference.Type.REMOVED, parallelFile);
			return Difference.Type.REMOVED;
		} else {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Reads only up to the end of the current entry, because JarInputStream reports end of
			// stream at each entry boundary.
			jarIn.transferTo(bytes);
			if (!Arrays.equals(bytes.toByteArray(), Files.readAllBytes(parallelFile.toPath()))) {
				logFileDiff(Difference.Type.CHANGED, parallelFile);
				return Difference.Type.CHANGED;
			}
		}
		return Difference.Type.SAME;
	}
	
	/**
	 * Writes the jar to tempJarFile with the manifest and entry names relative to
	 * rootTempDirectory; a dry run only logs what it would have created.
	 */
	private final void packageResults() throws IOException {
		if (dryRun) {
			console("(Not creating .jar file " + destinationJarFile + ".)");
			return;
		}
		final File[] files = filesToAddToJar().toArray(File[]::new);
		try (
			final JarOutputStream jarOut = createJarOutputStream();
		) {
			CompressionUtil.jar(files, jarOut, jarFileEntryNamer());
		}
	}
	
	/**
	 * Moves the temporary jar to its destination, then copies the JSON over the installed one; a
	 * dry run does nothing.
	 */
	private final void install() throws IOException {
		if (dryRun) {
			return;
		}
		console("Creating .jar file " + destinationJarFile.getName());
		console("Installing .jar file at " + destinationJarFile + " (" + destinationJarFile.getCanonicalFile() + ")");
		// Files.move without options fails if the target exists, so any old jar is deleted first.
		Files.deleteIfExists(destinationJarFile.toPath());
		Files.move(tempJarFile.toPath(), destinationJarFile.toPath());
		final File destinationJsonFile = getDestinationJsonFile();
		console("Installing " + jsonFileName + " at " + destinationJsonFile + " (" + destinationJsonFile.getCanonicalFile() + ")");
		Files.copy(getJsonFile().toPath(), destinationJsonFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
	
	private final JarOutputStream createJarOutputStream() throws IOException {
		return CompressionUtil.getJarOutputStream(tempJarFile, getManifest());
	}
	
	/**
	 * The main attributes record the generator name and version along with the Java version, VM
	 * name and vendor that ran it.
	 */
	private final Manifest getManifest() {
		final Manifest manifest = new Manifest();
		final Attributes global = manifest.getMainAttributes();
		global.put(Attributes.Name.MANIFEST_VERSION, "1.0.0");
		global.put(new Attributes.Name("Created-By"), GENERATOR_PRODUCT_NAME
			+ " via Java " + System.getProperty("java.version")
			+ " "          + System.getProperty("java.vm.name")
			+ " "          + System.getProperty("java.vendor")
		);
		global.put(new Attributes.Name("CONTENT_TYPE"), "text/plain; charset=UTF-8");
		global.put(new Attributes.Name("SIGNATURE_VERSION"), "2.0");
		global.put(new Attributes.Name("SPECIFICATION_TITLE"), "Traction TeamPage Generated Tag Collection");
		return manifest;
	}
	
	/**
	 * Entry order is the JSON file, then every source file, then every matching .class file.
	 */
	private final Stream<File> filesToAddToJar() {
		return Stream.concat(
			Stream.of(getJsonFile()),
			Stream.concat(
				sourceFiles.stream(),
				sourceFiles.stream().map((File f) -> withNewExtension(f, "class"))
			)
		);
	}
	
	private final CompressionUtil.ZipEntryNameProvider jarFileEntryNamer() {
		return CompressionUtil.getRelativePathZipEntryNamer(rootTempDirectory);
	}
	
	private final boolean logAndCompileTagDiffs(
		JsonData oldData, JsonData newData,
		EnumMap<Difference.Type, Integer> tagCounts
	) {
		return logAndCompileMapDiffs(
			tagCounts,
			oldData.tagName2classSpec,
			newData.tagName2classSpec,
			"tag");
	}
	
	private final boolean logAndCompileAliasDiffs(
		JsonData oldData, JsonData newData,
		EnumMap<Difference.Type, Integer> aliasCounts
	) {
		return logAndCompileMapDiffs(
			aliasCounts,
			oldData.alias2Name,
			newData.alias2Name,
			"alias");
	}

	/**
	 * Counts added, removed, changed and unchanged keys and returns true if any key was added,
	 * removed or changed. Each key found in newMap is removed from oldMap, so what remains there
	 * afterwards is the removed set; this empties the caller's old map. Example: old {a=X, b=Y,
	 * c=Z} and new {a=X, b=W, d=V} give a same, b changed, d added and c removed, so each count is
	 * 1 and the result is true. Added and removed keys are logged in TAG_NAME_ORDER, and changed
	 * keys are only counted.
	 */
	private final boolean logAndCompileMapDiffs(
		EnumMap<Difference.Type, Integer> counts,
		Map<String, String> oldMap,
		Map<String, String> newMap,
		String typeName
	) {
		int sameCount = 0;
		final List<String> added = new ArrayList<>();
		final List<String> changed = new ArrayList<>();
		for (final Map.Entry<String, String> e : newMap.entrySet()) {
			final String alias    = e.getKey(),
			             oldValue = oldMap.remove(alias);
			if (oldValue == null) {
				added.add(alias);
			} else if (oldValue.equals(e.getValue())) {
				++sameCount;
			} else {
				changed.add(alias);
			}
		}
		added.sort(TAG_NAME_ORDER);
		added.forEach((String configName) -> logConfigDiff(
			Difference.Type.ADDED, typeName, configName));
		// put, not merge, so each call replaces any earlier count for that type.
		counts.put(Difference.Type.ADDED, Integer.valueOf(added.size()));
		final List<String> removed = new ArrayList<>(oldMap.keySet());
		removed.sort(TAG_NAME_ORDER);
		removed.forEach((String configName) -> logConfigDiff(
			Difference.Type.REMOVED, typeName, configName));
		counts.put(Difference.Type.REMOVED, Integer.valueOf(removed.size()));
		counts.put(Difference.Type.CHANGED, Integer.valueOf(changed.size()));
		counts.put(Difference.Type.SAME, Integer.valueOf(sameCount));
		if (!added.isEmpty() || !removed.isEmpty() || !changed.isEmpty()) {
			return true;
		}
		return false;
	}
}
