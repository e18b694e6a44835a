/*
 * Packages a plug-in directory into a zip file placed beside it, named after the directory and a
 * version worked out from its plugin.properties file. run() goes in a fixed order:
 * validateParameters() reads the configuration file into a PluginConfigurationFile, the optional
 * increment rewrites that file with the next build number, and createPluginPackage() zips every
 * kept file under the root. Any failure along the way is logged once at SEVERE by run(), and the
 * later steps are skipped. Parameters supplies the root, the two switches and the logger;
 * StaticParameters is its command-line form, built by main().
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

public final class PluginPackageCreator
  implements Runnable
{
  /**
   * Checked for null along with its root directory and logger at construction, so later methods
   * call them without checks.
   */
  private final Parameters params;
  /**
   * Stays null until validateParameters() sets it, so the increment and packaging steps only work
   * when run after it, as run() does.
   */
  private PluginConfigurationFile pluginConfigurationFile;
  private PluginPackageCreator(Parameters params)
  {
    Objects.requireNonNull(params, "Parameters");
    Objects.requireNonNull(params.getPluginRootDirectory(), "Plug-in root directory");
    Objects.requireNonNull(params.getLogger(), "Logger");
    this.params = params;
  }

  @Override
  public final void run()
  {
    // One catch covers all three steps, so a bad directory, a failed rewrite or a zip error all
    // end the same way: logged, with no package made and nothing rethrown to the caller.
    try {
      validateParameters();
      incrementVersionIfRequested();
      createPluginPackage();
    } catch (Exception e) {
      params.getLogger().log(Level.SEVERE, "Failed to package plug-in", e);
    }
  }

  private final void validateParameters()
    throws IllegalArgumentException, IOException
  {
    File root = params.getPluginRootDirectory();
    if (root.exists() == false) {
      throw new IllegalArgumentException("There is no such directory " + root + ".");
    }
    if (root.isDirectory() == false) {
      throw new IllegalArgumentException(root + " exists but is a file, not a directory.");
    }
    // Parsing here rather than at construction means a missing plugin.properties is reported
    // through the logger by run(), not thrown by createInstance().
    this.pluginConfigurationFile = getPluginConfigurationFile(params);
    params.getLogger().log(Level.INFO, "Preparing to package the " + root.getName() + " plug-in.");
  }

  private final void incrementVersionIfRequested()
    throws IOException
  {
    if (params.incrementVersionBeforePackaging()) {
      incrementVersion();
    }
  }

  private final void createPluginPackage()
    throws IOException
  {
    // Create the .zip.
    String versionIdentifier = pluginConfigurationFile.getVersionIdentifier();
    File root = params.getPluginRootDirectory();
    File rootParent = root.getParentFile();
    // For a root of "plugins/foo" with version "1.4.12" this gives "plugins/foo-1.4.12.zip", so
    // each new build number makes a new file, while -rebuild reuses the last name.
    File packageZipFile = new File(rootParent, root.getName() + "-" + versionIdentifier + ".zip");
    if(packageZipFile.exists()) {
      params.getLogger().log(Level.WARNING, "The plug-in package " + packageZipFile + " exists and will be overwritten.");
    }
    // Entry names are relative to the root's parent, so every entry starts with the plug-in
    // directory's own name.
    CompressionUtil.zip(getAllInputFiles(), packageZipFile, CompressionUtil.getRelativePathZipEntryNamer(rootParent));
    params.getLogger().log(Level.INFO, "Created plug-in package " + packageZipFile);
  }

  private final void incrementVersion()
    throws IOException
  {
    pluginConfigurationFile.updateWithIncrementedBuildNumberAndVersion(params);
  }

  private final File[] getAllInputFiles()
  {
    List<File> ret = new ArrayList<>();
    // The breadth-first walk also yields the root and every subdirectory; includeFile() drops
    // those, and the walk order becomes the entry order in the zip.
    for (File file : Files.fileTraverser().breadthFirst(params.getPluginRootDirectory())) {
      if (includeFile(file)) {
        ret.add(file);
      }
    }
    File[] arr = new File[ret.size()];
    ret.toArray(arr);
    return arr;
  }

  /**
   * The checks run in order: directories are dropped quietly, garbage and hidden-directory files
   * are logged as excluded, source files are dropped quietly unless requested, and all else is
   * logged as included.
   */
  private final boolean includeFile(File file)
  {
    if (file.isDirectory()) {
      return false;
    } else if (appearsToBeGarbageFile(file) || isInHiddenDirectory(file)) {
      // The message is given as a supplier, so the string is only built when INFO logging is
      // enabled.
      params.getLogger().log(Level.INFO, () -> " Excluding file " + file);
      return false;
    } else if (params.includeSourceFiles() == false && appearsToBeSourceFile(file)) {
      return false;
    } else {
      params.getLogger().log(Level.INFO, () -> " Including file " + file);
      return true;
    }
  }

  // A file under a hidden directory (e.g. ".git") below the plug-in root is left out too.
  private final boolean isInHiddenDirectory(File file)
  {
    File root = params.getPluginRootDirectory();
    // The walk stops at the root, so the root's own name and anything above it are never tested; a
    // file directly in the root is handled by appearsToBeGarbageFile() instead.
    for (File dir = file.getParentFile(); dir != null && !dir.equals(root); dir = dir.getParentFile()) {
      if (dir.getName().startsWith(".")) {
        return true;
      }
    }
    return false;
  }

  private final boolean appearsToBeGarbageFile(File file)
  {
    String name = file.getName();
    if (name.startsWith("#")      // Emacs autosave
        || name.startsWith("~")  // Another Emacs autosave
        || name.startsWith(".")  // Any .<file-type> file or .* file, e.g., ".DS_Store"
        || name.endsWith(".orig")) // leftover from merge or patch tools
    {
      return true;
    } else {
      return false;
    }
  }

  private final boolean appearsToBeSourceFile(File file)
  {
    String name = file.getName();
    if (name.endsWith(".java")   // Java file
        || name.endsWith(".sass")     // SASS source
        || name.endsWith(".scss")     // You can include a separate .scss file in addition to just .sass
        || name.endsWith(".utf8") 
        || name.equals("config.rb")   // Compass configuration
        || name.equals("makecss"))    // Compass build script
    {
      return true;
    } else {
      return false;
    }
  }

  //---------- Configuration File Updating ----------
  private static final class PluginConfigurationFile {
    private final File pluginConfigurationFile;
    private final List<String> pluginConfigurationFileLines;
    /**
     * Zero-based indexes into pluginConfigurationFileLines, each pointing at a line that exists in
     * the list, even when that line was added by getPluginConfigurationFile() rather than read
     * from disk.
     */
    private final int buildNumberLineNumber;
    private final int versionIdentifierLineNumber;
    /**
     * The stored lines are never changed after a rewrite, so this flag is what makes
     * getVersionIdentifier() report the written build number instead of the one read from disk.
     */
    private boolean hasIncrementedBuildNumber;
    private PluginConfigurationFile(File pluginConfigurationFile,
        List<String> pluginConfigurationFileLines,
        int buildNumberLineNumber,
        int versionIdentifierLineNumber)
    {
      this.pluginConfigurationFile = pluginConfigurationFile;
      // The copy keeps the indexes valid even if the caller's list is changed later.
      this.pluginConfigurationFileLines = new ArrayList<>(pluginConfigurationFileLines);
      this.buildNumberLineNumber = buildNumberLineNumber;
      this.versionIdentifierLineNumber = versionIdentifierLineNumber;
    }

    /**
     * With an existing "buildnum=11" and "version=1.4.7", this gives "1.4.11" before a rewrite and
     * "1.4.12" after one.
     */
    public final String getVersionIdentifier()
    {
      if (hasIncrementedBuildNumber) {
        return getVersionIdentifier(getIncrementedBuildNumber());
      } else {
        return getVersionIdentifier(getExistingBuildNumber());
      }
    }

    /**
     * Rewrites the whole file, replacing only the two tracked lines. On failure packaging stops,
     * so no package is made under the existing version.
     */
    public final void updateWithIncrementedBuildNumberAndVersion(Parameters params)
    {
      // Computed from the unchanged in-memory lines, so calling this a second time writes the same
      // number again rather than adding one more.
      final int incrementedBuildNumber = getIncrementedBuildNumber();
      String newVersionIdentifier = getVersionIdentifier(incrementedBuildNumber);
      // Use the incremented version number to write out a new plugin.properties file.
      try (PrintWriter writer = JavaFileUtil.getBufferedUtf8PrintWriter(this.pluginConfigurationFile)) {
        int lineNumber = 0;
        for (String line : this.pluginConfigurationFileLines) {
          if (lineNumber == buildNumberLineNumber) {
            // Lines added in memory for a missing key, including the blank separator, are written
            // out here, so the rewritten file gains them.
            writer.println("buildnum=" + incrementedBuildNumber); // new line
          } else if (lineNumber == versionIdentifierLineNumber) {
            writer.println("version=" + newVersionIdentifier); // new line
          } else {
            writer.println(line); // old line
          }
          lineNumber++;
        }
        // Set only when every line has been written without an exception, so a failed rewrite
        // leaves the version at the number read from disk.
        this.hasIncrementedBuildNumber = true;
        writer.flush();
      } catch (IOException | SecurityException e) {
        params.getLogger().log(Level.WARNING, "The plug-in configuration file " + this.pluginConfigurationFile + " could not be updated", e);
        throw new IllegalStateException("The plug-in configuration file " + this.pluginConfigurationFile + " could not be updated", e);
      }
    }

    private final int getIncrementedBuildNumber()
    {
      return getExistingBuildNumber() + 1;
    }

    private final int getExistingBuildNumber()
    {
      // matches() needs the whole line to fit, so "buildnum=12 " with a trailing space counts as 0
      // and the next build becomes 1.
      Matcher m = Pattern.compile("buildnum=([0-9]+)").matcher(pluginConfigurationFileLines.get(buildNumberLineNumber));
      if (m.matches()) {
        return NativeTypeConversion.stringToInt(m.group(1), 0);
      } else {
        return 0;
      }
    }

    /**
     * Called with either the existing or the incremented number, whichever getVersionIdentifier()
     * picks.
     */
    private final String getVersionIdentifier(int incrementedBuildNumber)
    {
      // Keeps major.minor and replaces the third part with the given build number, for example
      // "version=1.4.7" with build 12 gives "1.4.12"; a two-part version such as "version=1.4"
      // gives "1.4.12" too.
      Matcher m = Pattern.compile("version=([0-9]+\\.[0-9]+)(?:\\.[0-9]+)?").matcher(pluginConfigurationFileLines.get(versionIdentifierLineNumber));
      if (m.matches()) {
        return m.group(1) + "." + incrementedBuildNumber;
      } else {
        // Any version line that doesn't fit the pattern, such as "version=1.4-beta", falls back to
        // "0.0.<build>".
        return "0.0." + incrementedBuildNumber;
      }
    }
  }

  private static final PluginConfigurationFile getPluginConfigurationFile(Parameters params)
    throws IllegalArgumentException, IOException
  {
    File pluginConfigurationFile = new File(params.getPluginRootDirectory(), "plugin.properties");
    if (pluginConfigurationFile.exists() == false) {
      throw new IllegalArgumentException("The plug-in configuration file " + pluginConfigurationFile + " is missing.");
    }
    if (pluginConfigurationFile.isDirectory()) {
      throw new IllegalArgumentException("The plug-in configuration file " + pluginConfigurationFile + " is missing.");
    }
    List<String> pluginConfigurationFileLines = new ArrayList<>();
    // -1 marks a key not yet seen; if a key appears more than once, the last line starting with it
    // is the one tracked.
    int buildNumberLineNumber = -1;
    int versionIdentifierLineNumber = -1;
    int lineNumber = 0;
    try (BufferedReader reader = JavaFileUtil.getBufferedUtf8Reader(pluginConfigurationFile)) {
      for (Iterator<String> fileLines = reader.lines().iterator(); fileLines.hasNext();) {
        String line = fileLines.next();
        pluginConfigurationFileLines.add(line);
        if (line.startsWith("buildnum=")) {
          buildNumberLineNumber = lineNumber;
        } else if (line.startsWith("version=")) {
          versionIdentifierLineNumber = lineNumber;
        }
        lineNumber++;
      }
    }
    // Trace for a three-line file with neither key: a blank line goes at index 3, "buildnum=0" at
    // index 4 and "version=0.0.0" at index 5, with only one blank line shared by both additions.
    // With -rebuild this yields the version "0.0.0".
    boolean addedExtra = false;
    if (buildNumberLineNumber == -1) {
      // Didn't see any buildnum= line.
      addedExtra = true;
      pluginConfigurationFileLines.add("");
      lineNumber++;
      buildNumberLineNumber = lineNumber;
      pluginConfigurationFileLines.add("buildnum=0");
      lineNumber++;
    }
    if (versionIdentifierLineNumber == -1) {
      // Didn't see any version= line.
      if (addedExtra == false) {
        pluginConfigurationFileLines.add("");
        lineNumber++;
      }
      versionIdentifierLineNumber = lineNumber;
      pluginConfigurationFileLines.add("version=0.0.0");
      lineNumber++;
    }
    return new PluginConfigurationFile(pluginConfigurationFile, pluginConfigurationFileLines, buildNumberLineNumber, versionIdentifierLineNumber);
  }

  //---------- Main and Main-Related Methods ----------
  public interface Parameters {
    /**
     * The only required member; the others default to no increment, no source files and the global
     * logger.
     */
    public File getPluginRootDirectory();
    public default boolean incrementVersionBeforePackaging() {return false;}
    public default boolean includeSourceFiles() {return false;}
    public default Logger getLogger() {return Logger.getGlobal();}
  }

  public static final void main(String[] args)
  {
    ThreadsUtil.tryToSetCurrentThreadName("PluginPackageCreator");
    Util.basicInitForOtherProcess();

    Parameters params;
    // A bad command line prints the message and the usage and then returns without running, since
    // any RuntimeException from parsing is caught here.
    try {
      params = getStaticParameters(args);
    } catch (RuntimeException e) {
      System.err.println("Error: " + e.getMessage());
      printUsage();
      return;
    }
    createInstance(params)
      .run();
  }

  private static final void printUsage()
  {
    System.err.println("usage: util.admin.PluginPackageCreator [-rebuild|source]");
    System.err.println(" -rebuild: Use existing build number and version ID.");
    System.err.println(" -source:  Include source files (*.java, *.sass, etc.)");
    System.err.flush();
  }

  //---------- Static Factory Methods ----------
  public static final PluginPackageCreator createInstance(Parameters params)
    throws IllegalArgumentException, NullPointerException
  {
    return new PluginPackageCreator(params);
  }

  private static final Parameters getStaticParameters(String[] args)
  {
    File pluginRootDirectory = null;
    // The command line increments by default, unlike the interface default, so only -rebuild keeps
    // the existing build number.
    boolean incrementVersion = true;
    boolean includeSource = false;
    for (int i = 0, sz = args.length; i < sz; i++) {
      // The first argument is always taken as the root directory, even one such as "-source"; only
      // the arguments after it are read as flags.
      if (i == 0) {
        pluginRootDirectory = new File(args[0]);
      } else {
        // Flags are matched without regard to case, and repeating one has no further effect.
        switch (args[i].toLowerCase()) {
          case "-rebuild":
            incrementVersion = false;
            break;
          case "-source":
            includeSource = true;
            break;
          default:
            throw new IllegalArgumentException("Unrecognized argument " + args[i] + ".");
        }
      }
    }
    // Only reached with an empty args array, since any first argument sets the root.
    if (pluginRootDirectory == null) {
      throw new IllegalArgumentException("No plug-in root directory specified.");
    }
    return new StaticParameters(pluginRootDirectory, incrementVersion, includeSource);
  }

  public static final class StaticParameters
    implements Parameters
  {
    private final File pluginRootDirectory;
    private final boolean incrementVersion;
    private final boolean includeSource;
    private StaticParameters(File pluginRootDirectory, boolean incrementVersion, boolean includeSource)
    {
      this.pluginRootDirectory = pluginRootDirectory;
      this.incrementVersion = incrementVersion;
      this.includeSource = includeSource;
    }

    @Override public final File getPluginRootDirectory() {return this.pluginRootDirectory;}
    @Override public final boolean incrementVersionBeforePackaging() {return this.incrementVersion;}
    @Override public final boolean includeSourceFiles() {return this.includeSource;}
  }
}
