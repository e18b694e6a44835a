/*
 * Generates a JavaScript resource file next to each given .properties file, turning its key/value
 * pairs into a JS object literal plus a lookup function. main parses an optional -i18n or -ua flag
 * and the paths. run hands each RequestedFile to compile, which merges base properties, optionally
 * filters keys to those that scripts reference, rewrites #{...} placeholders into eval_i18n calls
 * and writes the result. FileMode holds per-mode names and the BaseProperties strategy that
 * supplies the merged properties. For I18N Core bundles, compile also scans script directories for
 * referenced keys and appends a TinyMCE language function. The script roots and TinyMCE files are
 * resolved against the working directory, and the first failing file stops the run.
 */
package com.bralatix.tools.codegen.js;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.PropertiesUtil;
import com.bralatix.sdk.util.StringEscapeUtil;
import com.bralatix.sdk.util.StringUtil;

import core.traction.Engine;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.config.LoadedProperties;
import tsi.config.SpecialConfigurationProperty;

/**
 * Runnable so that one instance converts its whole list of paths in a single run call; each
 * instance applies one RequestedMode to every path.
 */
public final class PropertiesToJavascript implements Runnable {

  /**
   * Line break written between generated lines, and also the text that findReplace turns into the
   * two-character escape \n.
   */
  public static final String NL = "\n";

  /**
   * Finds resource keys used in scripts: matches i18n( or i18nMsg( followed by a quoted literal,
   * with group 3 the text inside the quotes. For i18nMsg('save.label', x) group 3 is save.label;
   * keys built from variables or containing a quote are not found.
   */
  public static final Pattern I18N_JS = Pattern.compile("i18n(Msg)?\\(([\"'])([^\"']+)([\"'])");
  public static final int I18N_JS_MATCH_GROUP_RESOURCE = 3;

  /**
   * Matches a placeholder #{key} inside a property value; group 1 is the key, which may not
   * contain spaces or a closing brace.
   */
  public static final Pattern I18N_PROPERTIES = Pattern.compile("#\\{([^ }]*?)}");

  public static final Pattern I18N_PROPERTIES_WITH_BUNDLE = Pattern.compile("#\\{@([^ }]*?)#([^ }]*?)}");

  /**
   * Accepts files ending in js, ts, jsx or tsx when directories are scanned for used keys.
   */
  private static final FileFilter SCRIPT_FILE_FILTER
    = JavaFileUtil.getFileFilterByExtension(ImmutableSet.of("js",
                                                            "ts",
                                                            "jsx",
                                                            "tsx"));

  /**
   * Ends the JVM with the status from mainImpl, so it must not be called from code that has to
   * keep running.
   */
  public static void main(String[] args) {
    final int exitCode = mainImpl(args);
    System.exit(exitCode);
  }

  /**
   * Maps outcomes to exit codes. -1 means the arguments were rejected and the message went to
   * stderr. -2 means a file failed during run, which has already printed the reason. 0 means every
   * file was converted or skipped as invalid.
   */
  private static final int mainImpl(String[] args) {
    final PropertiesToJavascript instance;
    try {
      instance = createInstance(args);
    } catch (RuntimeException e) {
      System.err.println(e.getMessage());
      return -1;
    }
    try {
      instance.run();
      return 0;
    } catch (RuntimeException e) {
      return -2;
    }
  }

  /**
   * The first argument is a mode flag only when it is exactly -i18n or -ua; otherwise it is the
   * first path. [-ua] alone leaves no paths and is rejected, while [a.properties] gives mode NONE
   * and one path.
   */
  private static final PropertiesToJavascript createInstance(String[] args) {
    final int argCount = ArrayUtils.getLength(args);
    if (argCount == 0) {
      throw new RuntimeException("No arguments supplied.");
    }
    final RequestedMode mode = RequestedMode.get(args[0]);
    final int start = (RequestedMode.NONE == mode) ? 0 : 1;
    if ((start == 1)
        && (argCount == 1)) {
      throw new RuntimeException("File path arguments missing.");
    }
    return new PropertiesToJavascript(Arrays.asList(args)
      .subList(start,
               args.length),
                                      mode);
  }

  /**
   * Roots scanned for referenced keys, as relative paths. A root that does not exist adds nothing
   * because listFiles returns null for it.
   */
  private static final List<File> loadJavascriptDirectories() {
    return ImmutableList.of(Path.of("images",
                                    "modern",
                                    "js")
      .toFile(),
                            Path.of("util",
                                    "license",
                                    "js")
      .toFile(),
                            Path.of("js")
      .toFile(),
                            Path.of("ts")
      .toFile(),
                            Path.of("html")
      .toFile(),
                            Path.of("html",
                                    "js")
      .toFile());
  }

  private final List<String> filePaths;
  private final RequestedMode requestedMode;
  private final List<File> javascriptDirectories;

  private PropertiesToJavascript(List<String> filePaths,
                                 RequestedMode requestedMode) {
    this.filePaths = filePaths;
    this.requestedMode = requestedMode;
    this.javascriptDirectories = loadJavascriptDirectories();
  }

  /**
   * Built lazily: each iteration maps the paths to fresh RequestedFile objects, so mode detection
   * happens while run iterates.
   */
  private final Iterable<RequestedFile> getRequestedFiles() {
    return () -> filePaths.stream()
      .map(RequestedFile.creator(requestedMode))
      .iterator();
  }

  /**
   * Processes files in argument order. An invalid entry is reported and skipped, but the first
   * compile failure is printed and rethrown, which leaves later files unprocessed. IOException is
   * wrapped because Runnable cannot throw it.
   */
  @Override
  public final void run() {
    for (RequestedFile requested : getRequestedFiles()) {
      if (!requested.isValid()) {
        System.err.println(requested.getLogPrefix() + " - Ignoring invalid input " + requested + ".");
        System.err.print(NL);
        continue;
      }
      try {
        requested.compile(javascriptDirectories);
        System.out.print(requested.getLogPrefix() + " - success.");
      } catch (IOException e) {
        System.out.print(requested.getLogPrefix() + " - failed: " + e.getMessage());
        throw new RuntimeException(e);
      } catch (RuntimeException e) {
        System.out.print(requested.getLogPrefix() + " - failed: " + e.getMessage());
        throw e;
      }
      System.out.print(NL);
    }
  }

  /**
   * Mode chosen on the command line; NONE means the mode is picked per file from its path.
   */
  private static enum RequestedMode {
    I18N,
    UA,
    NONE,;

    static final RequestedMode get(String value) {
      if ("-i18n".equals(value)) {
        return I18N;
      }
      if ("-ua".equals(value)) {
        return UA;
      }
      return NONE;
    }

    public final FileMode toFileMode(File file) {
      return switch (this) {
        case I18N -> FileMode.I18N;
        case UA -> FileMode.UA;
        case NONE -> FileMode.forFile(file);
      };
    }

  }

  /**
   * Per-output settings: the JS array and function names, whether a bundle suffix is added to
   * them, and which BaseProperties strategy supplies the properties.
   */
  private static enum FileMode {
    I18N("i18nResources",
         "i18n",
         true,
         BASE_I18N_PROPERTIES),
    UA("userAgentProps",
       "ua",
       false,
       BASE_USER_AGENT_PROPERTIES),;

    /**
     * Returns UA for any path inside a config/useragents directory, with either separator, whether
     * at the start of the path or nested deeper. Everything else, e.g.
     * config/i18n/Core_fr.properties, is I18N.
     */
    static final FileMode forFile(File file) {
      final String path = file.getPath();
      if (path.startsWith("config/useragents/")
          || path.startsWith("config\\useragents\\")
          || path.contains("/config/useragents/")
          || path.contains("\\config\\useragents\\")) {
        return UA;
      }
      return I18N;
    }

    private final String baseArrayName;
    private final String functionName;
    private final boolean useAppendage;
    private final BaseProperties baseProperties;

    FileMode(String baseArrayName,
             String functionName,
             boolean useAppendage,
             BaseProperties baseProperties) {
      this.baseArrayName = baseArrayName;
      this.functionName = functionName;
      this.useAppendage = useAppendage;
      this.baseProperties = baseProperties;
    }

    public final String getArrayName(Properties props,
                                     String fileName) {
      return baseArrayName;
    }

    public final String getFunctionName() {
      return functionName;
    }

    /**
     * Only for I18N bundles whose name starts with Core, scans every script root and returns the
     * keys that scripts reference. In every other case it returns null, which compile takes to
     * mean that all keys are written.
     */
    public final Set<String> getSpecificResourceNames(Iterable<File> javascriptDirectories,
                                                      String bundleName)
     throws IOException {
      if ((this == I18N)
          && bundleName.startsWith("Core")) {
        // A LinkedHashSet keeps each key once even when many scripts use it.
        final Set<String> onlyThese = new LinkedHashSet<>();
        for (File jsDirectory : javascriptDirectories) {
          grep_i18n_dir(jsDirectory,
                        onlyThese);
        }
        return onlyThese;
      } else {
        return null;
      }
    }

    /**
     * Drops the normal metadata entries and the inherits key from the merged properties so they
     * are not emitted as resources in the generated object.
     */
    public final Properties getBaseProperties(File file,
                                              String bundleName)
                                               throws IOException {
      final Properties props = baseProperties.get(file,
                                                  bundleName);
      SpecialConfigurationProperty.removeNormalMetaDataProperties(props);
      props.remove(SpecialConfigurationProperty.INHERITS.key);
      return props;
    }

    /**
     * A js_bundle property overrides the bundle name as the source of the suffix; otherwise the
     * lowercased bundle name is used, e.g. Admin gives _admin.
     */
    private static final String appendage(Properties props,
                                          String bundleName) {
      String useBundleName = props.getProperty("js_bundle");
      if (useBundleName == null) {
        useBundleName = bundleName.toLowerCase();
      }
      return appendage(useBundleName);
    }

    /**
     * Core in any letter case yields no suffix, so the Core bundle keeps the plain names; any
     * other name gets an underscore prefix.
     */
    private static final String appendage(String bundleName) {
      if ((bundleName == null) || bundleName.equalsIgnoreCase("core")) {
        return "";
      }
      return "_" + bundleName;
    }

    /**
     * Only I18N applies the suffix. Bundle Admin without js_bundle yields i18nResources_admin and
     * Core yields i18nResources, while UA always yields userAgentProps.
     */
    public final String array_name(Properties props,
                                   String fileName) {
      if (useAppendage) {
        return baseArrayName + appendage(props,
                                         fileName);
      }
      return baseArrayName;
    }

    /**
     * Same suffix rule as array_name, e.g. i18n_admin for bundle Admin, so bundles with different
     * names get distinct global function names.
     */
    public final String function_name(Properties props,
                                      String fileName) {
      if (useAppendage) {
        return functionName
          + appendage(props,
                      fileName);
      }
      return functionName;
    }

  }

  /**
   * Builds user-agent properties by laying the given file over the default agent file.
   */
  private static final BaseProperties BASE_USER_AGENT_PROPERTIES = new BaseProperties() {

    // The default agent properties are loaded at most once, on first use, and shared by all files.
    final Supplier<Properties> DEFAULT_USER_AGENT_PROPERTIES
      = Suppliers.memoize(() -> {
        return Engine.config.loadFile("config/useragents/defaultagent.properties")
          .getProperties();
      });

    @Override
    public final Properties get(File file,
                                String bundleName)
                                 throws IOException {
      // A new Properties receives copies of the defaults, so the later metadata removal in
      // getBaseProperties does not alter the memoized defaults that the next file uses.
      final Properties props = new Properties();
      props.putAll(DEFAULT_USER_AGENT_PROPERTIES.get());
      props.putAll(Engine.config.loadFile(file.getPath())
        .getProperties());
      return props;
    }

  };

  /**
   * Supplies the merged properties for a source file and its bundle name; implementations may
   * throw IOException while reading.
   */
  private static interface BaseProperties {
    public abstract Properties get(File file,
                                   String bundleName)
                                    throws IOException;
  }

  /**
   * Loads the bundle's base file from the same directory; for example, dir/Core_fr.properties with
   * bundle Core reads dir/Core.properties. It starts from an empty set when the loader returns
   * null, then overlays the source file so that the source's values win.
   */
  private static final BaseProperties BASE_I18N_PROPERTIES = new BaseProperties() {
    @Override
    public Properties get(File file,
                          String bundleName)
                           throws IOException {
      final String basePropertiesFilePath = ((file.getParent() == null) ? "" : file.getParent() + "/")
                                            + bundleName
                                            + ".properties";
      final LoadedProperties loaded
        = Engine.config.loadFile(basePropertiesFilePath);
      final Properties props;
      if (loaded == null) {
        props = new Properties();
      } else {
        props = loaded.getProperties();
      }
      // Merge the source file over the base bundle
      PropertiesUtil.loadPropertiesUtf8AllowError(props,
                                                  file);
      return props;
    }
  };

  /**
   * One input path with its detected FileMode, derived bundle name and lazily computed output
   * file. An entry built from a blank path is invalid and has no mode or bundle.
   */
  private static final class RequestedFile {

    static final Function<String, RequestedFile> creator(RequestedMode requestedMode) {
      return inputFilePath -> RequestedFile.createInstance(inputFilePath,
                                                           requestedMode);
    }

    static final RequestedFile createInstance(String inputFilePath,
                                              RequestedMode requestedMode) {
      // Blank paths become an invalid placeholder instead of failing, so run can report and skip
      // them.
      if (StringUtils.isBlank(inputFilePath)) {
        return new RequestedFile(new File("."),
                                 null,
                                 false);
      }
      final File file = new File(inputFilePath);
      final FileMode fileMode = requestedMode.toFileMode(file);
      return new RequestedFile(file,
                               fileMode,
                               true);
    }

    /**
     * The bundle name is the file name without its extension, cut at the first underscore:
     * Core_fr_CA.properties gives Core and Admin.properties gives Admin.
     */
    private static final String getBundleName(File file) {
      final String name = JavaFileUtil.stripExtension(file.getName());
      final int underscore = name.indexOf('_');
      if (underscore != -1) {
        return name.substring(0,
                              underscore);
      }
      return name;
    }

    private final File inputFile;

    private final FileMode mode;

    private final boolean valid;

    private final String bundleName;

    /**
     * Set on first use by getOutputFile; stays null for invalid entries.
     */
    private File outputFile;

    private
            RequestedFile(File inputFile,
                          FileMode mode,
                          boolean valid) {
      this.inputFile = inputFile;
      this.bundleName = valid ? getBundleName(inputFile) : null;
      this.mode = mode;
      this.valid = valid;
    }

    public final boolean isValid() {
      return valid;
    }

    public final File getInputFile() {
      return inputFile;
    }

    /**
     * Steps in order: merged properties, the optional key filter, a pre-read of the shared TinyMCE
     * file, then the header, declarations, lookup function, optional eval_i18n helper, the sorted
     * key/value object and, for Core bundles, the TinyMCE function.
     */
    public final void compile(Iterable<File> javascriptDirectories)
                               throws IOException {
      final Properties props = getBaseProperties();
      final Set<String> onlyTheseResourceNames
        = mode.getSpecificResourceNames(javascriptDirectories,
                                        bundleName);
      if ((FileMode.I18N == mode) && bundleName.startsWith("Core")) {
        // Read before the output is opened, so a missing or unreadable script leaves any
        // existing .js untouched.
        Files.asCharSource(new File("html/js/tinymce4/langs/all_teampage.js"), StandardCharsets.UTF_8).read();
      }
      try (PrintWriter out = getOutputFileWriter()) {
        final String arrayName = mode.array_name(props,
                                                 bundleName);
        // The header names the source file, so the generated file can be traced back to it.
        out.print("//");
        out.print(NL);
        out.print("// DO NOT MODIFY! This file was automatically generated from");
        out.print(NL);
        out.print("// " + getInputFile());
        out.print(NL);
        out.print("//");
        out.print(NL);
        out.print(NL);
        // User-agent output also declares the agent's bundle name as a global variable.
        if (FileMode.UA == mode) {
          out.print("var userAgentName=\"" + bundleName + "\";");
          out.print(NL);
        }
        out.print("var " + arrayName + ";");
        out.print(NL);
        out.print(NL);
        // The lookup returns the stored value, else the supplied default, else an empty string; a
        // stored empty string also falls through to the default because it is falsy.
        out.print("function " + mode.function_name(props,
                                                   bundleName) + "(key, def, args) {");
        out.print(NL);
        out.print("    var ret=" + arrayName + "[key];");
        out.print(NL);
        out.print("    return (ret) ? ret : (def) ? def : \"\";");
        out.print(NL);
        out.print("}");
        out.print(NL);
        // eval_i18n is the helper that rewritten placeholders call. It builds a call to i18n, or
        // to i18n_<section> when a section is given, with the key, evaluates it, and returns an
        // error marker text if that call throws. Only UA output defines it.
        if (FileMode.UA == mode) {
          out.print("function eval_i18n(section, key) {");
          out.print(NL);
          out.print("    var ret='{I18N ERROR: '+section+'#'+ key+'}';");
          out.print(NL);
          out.print(" try {");
          out.print(NL);
          out.print(
                    "        ret=eval('i18n'+(section ? '_'+section : '')+'(\"'+ key+'\");');");
          out.print(NL);
          out.print("    } catch ( xcp) {}");
          out.print(NL);
          out.print("    return ret;");
          out.print(NL);
          out.print("}");
          out.print(NL);
        }
        out.print(NL);
        out.print(arrayName + "={");
        final ArrayList<String> pairs = new ArrayList<>();
        // Sorting by key gives the same output order on every run, whatever the hash order inside
        // Properties.
        final TreeMap<?, ?> sortedProps = new TreeMap<>(props);
        for (Map.Entry<?, ?> cur : sortedProps.entrySet()) {
          // Keys are compared against the filter after their double quotes have been escaped.
          String resourceName = StringEscapeUtil.escapeChars(cur.getKey()
            .toString(),
                                                             '"');
          if ((onlyTheseResourceNames != null)
              && !onlyTheseResourceNames.contains(resourceName)) {
            // Skip resources that no script references.
            continue;
          }
          // Values are escaped for a double-quoted JS string before line breaks are turned into \n
          // and \r escapes.
          String resourceValue = StringEscapeUtil.escapeChars(cur.getValue()
            .toString(),
                                                              '"');
          // Translate unescaped crlf to escaped crlf.
          resourceValue = StringUtil.findReplace(resourceValue,
                                                 NL,
                                                 "\\n");
          resourceValue = StringUtil.findReplace(resourceValue,
                                                 "\r",
                                                 "\\r");
          // The bundle form must be rewritten before the plain form: I18N_PROPERTIES would also
          // match "#{@Bundle#key}" and emit eval_i18n('','@Bundle#key'). The bundle name is
          // lowercased and "core" becomes empty, matching the generated function names. Example:
          // "Hi #{@Core#name}" becomes "Hi "+eval_i18n('','name')+"".
          Matcher bundleMatcher = I18N_PROPERTIES_WITH_BUNDLE.matcher(resourceValue);
          // quoteReplacement keeps any backslashes and dollar signs in the built text, such as
          // those in the key, from being read as replacement syntax.
          resourceValue = bundleMatcher.replaceAll(m -> {
            final String section = m.group(1).equalsIgnoreCase("core") ? "" : m.group(1).toLowerCase();
            return Matcher.quoteReplacement("\"+eval_i18n('" + section + "','" + m.group(2) + "')+\"");
          });
          Matcher i18nMatcher = I18N_PROPERTIES.matcher(resourceValue);
          // Plain placeholders reuse group 1 through $1. For example, the value Hello #{name}
          // becomes Hello "+eval_i18n('','name')+" inside the surrounding quoted string.
          resourceValue = i18nMatcher.replaceAll("\"+eval_i18n('','$1')+\"");
          // Each pair is written as "key":"value", with both parts already escaped.
          pairs.add("\"" + resourceName + "\":\"" + resourceValue + "\"");
        }
        // Writes the pairs separated by commas, so a bundle whose keys are all filtered out yields
        // an empty object.
        StringUtil.getNullSkippingJoiner(',')
          .appendTo(out,
                    pairs);

        out.print("};");

        // Only Core I18N bundles get the TinyMCE function, the same condition as the pre-read
        // above.
        if ((FileMode.I18N == mode)
            && bundleName.startsWith("Core")) {
          includeTinyMceLanguage(out,
                                 props);
        }
        out.flush();
      }
    }

    /**
     * Returns null for an invalid entry; run never calls compile on such entries.
     */
    public final Properties getBaseProperties()
                                               throws IOException {
      if (!valid) {
        return null;
      }
      return mode.getBaseProperties(inputFile,
                                    bundleName);
    }

    /**
     * Writes UTF-8 through a buffered writer, which compile closes with try-with-resources.
     */
    private final PrintWriter getOutputFileWriter()
                                                   throws IOException {
      if (!valid) {
        throw new IOException("Invalid input file "
                              + inputFile
                              + ".");
      }
      return JavaFileUtil.getBufferedUtf8PrintWriter(getOutputFile());
    }

    /**
     * Output goes next to the input with its extension replaced, e.g. config/Core_fr.properties
     * becomes config/Core_fr.js.
     */
    private final File getOutputFile() {
      if (!valid) {
        return null;
      }
      if (outputFile == null) {
        outputFile = new File(inputFile.getParent(),
                              JavaFileUtil.stripExtension(inputFile.getName())
                                + ".js");
      }
      return outputFile;
    }

    /**
     * Uses the output file name when there is one, and otherwise the input name, which is "." for
     * blank paths.
     */
    private final String getLogPrefix() {
      final File output = getOutputFile();
      return (output == null) ? inputFile.getName() : output.getName();
    }

  }

  /**
   * Appends the function i18nTinyMce. Its body is the language file named by tinymce_language, if
   * that property is set and the file exists, followed by the shared all_teampage.js. A missing
   * language file only prints a warning, but a missing shared file throws.
   */
  private static void includeTinyMceLanguage(PrintWriter out,
                                             Properties resources)
                                              throws IOException {
    String tinymce_language = resources.getProperty("tinymce_language");
    out.println();
    out.print("function i18nTinyMce(){");

    if (StringUtils.isNotBlank(tinymce_language)) {
      final File file = new File("html/js/tinymce4/langs/"
                                 + tinymce_language
                                 + ".js");
      if (file.exists()) {
        includeFile(out,
                    file);
      } else {
        System.err.println("WARNING: no file "
                           + file
                           + " for "
                           + tinymce_language);
      }
    }

    final File teampageFile = new File("html/js/tinymce4/langs/all_teampage.js");
    includeFile(out,
                teampageFile);

    // Close tinyMce function
    out.println("}");
  }

  /**
   * Inlines a file's text with line breaks removed and the spacing in ": " collapsed. CRLF pairs
   * are removed before bare LF so that no stray CR is left behind.
   */
  private static void includeFile(PrintWriter out,
                                  File file)
                                   throws IOException {
    String contents = Files.asCharSource(file,
                                         StandardCharsets.UTF_8)
      .read();
    contents = contents.replace("\": \"",
                                "\":\"");

    contents = contents.replace("\r\n",
                                "");
    contents = contents.replace(NL,
                                "");

    out.print(contents);
  }

  /**
   * Breadth-first walk: scans the given directory, then each queued subdirectory in turn, adding
   * every referenced key to resourceNames.
   */
  public static final void grep_i18n_dir(File directory,
                                         Collection<String> resourceNames)
                                          throws IOException {
    final Queue<File> directories = new LinkedList<>();
    do {
      grep_i18n_dir(directory,
                    resourceNames,
                    directories);
      directory = directories.poll();
    } while (directory != null);
  }

  /**
   * Queues subdirectories for the caller and scans matching script files; a directory that cannot
   * be listed returns without adding anything.
   */
  public static final void grep_i18n_dir(File dir,
                                         Collection<String> resourceNames,
                                         Queue<File> directories)
                                          throws IOException {
    final File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (file.isDirectory()) {
        directories.offer(file);
        continue;
      }
      if (SCRIPT_FILE_FILTER.accept(file)) {
        grep_i18n_file(file,
                       resourceNames);
      }
    }
  }

  /**
   * Reads the whole script as UTF-8 and adds each key that I18N_JS finds; duplicates are absorbed
   * when the collection is a set.
   */
  public static final void grep_i18n_file(File file,
                                          Collection<String> resourceNames)
                                           throws IOException {
    final String fileContents = Files.asCharSource(file,
                                                   StandardCharsets.UTF_8)
      .read();
    final Matcher matcher = I18N_JS.matcher(fileContents);
    while (matcher.find()) {
      resourceNames.add(matcher.group(I18N_JS_MATCH_GROUP_RESOURCE));
    }
  }

}
