/*
 * Turns the Java properties files named on the command line into JavaScript files, each holding a
 * lookup table and an accessor function. main sets the static mode flags and then calls compile
 * for each path. compile derives the bundle name, merges the properties, picks the key filter and
 * has writeFile write a .js file next to the input. The mode flags isUserAgent_ and isModeFixed_
 * are shared state: main must set them before each compile, because the naming, loading and
 * writing methods all read them. For i18n bundles whose name starts with "Core", only keys found
 * in the script directories are written, and TinyMCE language scripts are appended.
 */
package com.bralatix.tools.codegen.js;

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
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import tsi.config.LoadedProperties;
import tsi.config.SpecialConfigurationProperty;

public class PropertiesToJavascript
{
    /**
     * The list of directories searched for javascript files.  Only used when building core i18n properties,
     * to keep just the keys the scripts actually reference.
     */
    public static final ImmutableList<String> JAVASCRIPT_DIRECTORY_PATHS = ImmutableList.of(
                    "images/modern/js",
                    "util/license/js",
                    "js",
                    "ts",
                    "html",
                    "html/js"
                    );
    /**
     * Written after each generated header and code line instead of println, so those lines end in
     * "\n" rather than the platform separator.
     */
    public static final String NL = "\n";
    
    /**
     * Group 2 holds the key and group 1 only tells i18n from i18nMsg, so i18nMsg("save" yields
     * save.
     */
    public static final Pattern I18N_JS = Pattern.compile("i18n(Msg)?\\(\"([^\"]+)\"");       // for javascript files   i18n("key") or i18nMsg("key")
    /**
     * A space ends the match, so "#{first name}" is left unchanged, while "#{name}" captures name.
     */
    public static final Pattern I18N_PROPERTIES = Pattern.compile("#\\{([^ }]*?)}");          // for properties files   #{key}
    public static final Pattern I18N_PROPERTIES_WITH_BUNDLE = Pattern.compile("#\\{@([^ }]*?)#([^ }]*?)}");  // for properties files   #{@bundle#key}
    
    /**
     * Decides which files grep_i18n_dir scans; directories are queued before this filter is
     * consulted.
     */
    private static final FileFilter SCRIPT_FILE_FILTER = JavaFileUtil.getFileFilterByExtension(ImmutableSet.of("js","ts","jsx","tsx"));

    /**
     * The type of properties being compiled (user agent vs i18n).  If the first argument gives the mode ("-ua" or
     * "-i18n"), it is fixed for all files; otherwise it is determined for each file from its path.
     */
    private static boolean isModeFixed_ = false;
    /**
     * Read by array_name, function_name, getBaseProperties, getJavascriptDirectoryPaths and
     * writeFile.
     */
    private static boolean isUserAgent_ = true;
    
    public static void main(String[] args)
    {
        // With no arguments nothing is compiled and main returns normally.
        if (args.length > 0)
        {
            int start;
            
            if ("-i18n".equals(args[0]))
            {
                isUserAgent_ = false;
                isModeFixed_ = true;
                start = 1;
            }
            else if ("-ua".equals(args[0]))
            {
                isUserAgent_ = true;
                isModeFixed_ = true;
                start = 1;
            }
            else
            {
                isModeFixed_ = false;
                start = 0;
            }
            
            // start skips the mode flag, so with "-ua a b" the files are numbered 1 and 2; a
            // skipped blank path still uses up a number.
            for (int i = start; i < args.length; ++i)
            {
                String filePath = args[i];

                if (StringUtils.isBlank(filePath))
                {
                    System.err.println("Ignoring missing/blank file path");
                }
                else
                {
                    // Worked out again for each path, so one run can mix user-agent and i18n
                    // files.
                    if (!isModeFixed_)
                        isUserAgent_ = isUserAgentFile(filePath);

                    // compile reports failure only for an IOException; any other exception leaves
                    // main and stops the remaining files.
                    final boolean successful = compile(filePath);
                    final String message;
                    if (successful) {
                        message = "success";
                    } else {
                        // The trailing space gives "failed " the same seven characters as
                        // "success", so the printed paths line up.
                        message = "failed ";
                    }
                    System.out.print((i + 1 - start) + " " + message + "    " + args[i]);
                    System.out.print(NL);
                }
            }
        }
    }
    
    private static final boolean isUserAgentFile(String filePath)
    {
        return filePath.startsWith("config/useragents/") || filePath.startsWith("config\\useragents\\") ||
               filePath.contains("/config/useragents/") || filePath.contains("\\config\\useragents\\");
    }
    
    public static final String array_name(Properties properties, String bundleName)
    {
        // The conditional binds looser than +, so only i18n names get the suffix; for example,
        // bundle Admin without js_bundle gives "i18nResources_admin".
        return isUserAgent_ ? "userAgentProps" : "i18nResources" + appendage(properties, bundleName);
    }

    public static final String function_name(Properties properties, String bundleName)
    {
        return isUserAgent_ ? "ua" : "i18n" + appendage(properties, bundleName);
    }

    public static final String function_name_msg(Properties properties, String bundleName)
    {
        return function_name(properties, bundleName) + "Msg";
    }
    
    /**
     * A js_bundle property overrides the bundle name taken from the file name; otherwise the name
     * is lowercased, so "Core" becomes "core" and then no suffix.
     */
    private static final String appendage(Properties properties, String bundleName)
    {
        String useBundleName = properties.getProperty("js_bundle");
        if ( useBundleName == null) {
        	useBundleName = bundleName.toLowerCase();
        }
        return appendage(useBundleName);
    }
    
    private static final String appendage(String bundleName)
    {
        // Matched ignoring case, so a js_bundle of "CORE" also yields an empty suffix.
        if (bundleName != null && !bundleName.equalsIgnoreCase("core"))
            return "_" + bundleName;
        return "";
    }

    private static boolean compile(String filePath)
    {
        final File file = new File(filePath);

        try
        {
            // The text before the first underscore, so Core_de.properties gives "Core".
            final String bundleName = getBundleName(file); // e.g. "Core"

            final Properties properties = getBaseProperties(file, bundleName);

            // The output sits in the input's directory, named from the file name with its
            // extension stripped plus ".js".
            final File outFile = new File(file.getParent(), JavaFileUtil.stripExtension(file.getName()) + ".js");

            // Null means every key is written.
            final List<String> onlyThese = getJavascriptDirectoryPaths(bundleName);

            writeFile(file, bundleName, properties, onlyThese, outFile);
            return true;
        }
        catch (IOException ex)
        {
            // The trace is printed and main goes on with the next path.
            ex.printStackTrace();
            return false;
        }
    }

    private static final Properties getBaseProperties(File file, String bundleName) throws IOException
    {
        final Properties properties;
        if ( isUserAgent_ ) {
            // Defaults are loaded first and the file's entries are put over them, so the file wins
            // for duplicate keys.
            properties = Engine.config.loadFile("config/useragents/defaultagent.properties").getProperties();
            properties.putAll(Engine.config.loadFile(file.getPath()).getProperties());
        } else {
            // The base file is the bundle's own properties file in the same directory; for
            // example, config/Core_de.properties reads config/Core.properties, and a file with no
            // parent uses the bare name.
            final String basePropertiesFilePath = ((file.getParent() == null) ? "" : file.getParent() + "/") + bundleName + ".properties";
            LoadedProperties loaded = Engine.config.loadFile(basePropertiesFilePath);
            // With no base file loaded, the table starts empty and holds only the file's own
            // entries.
            if(loaded == null) {
                properties = new Properties();
            } else {
                properties = loaded.getProperties();
            }
            // Loaded into the same object after the base, so the file's keys replace the base
            // values.
            PropertiesUtil.loadPropertiesUtf8AllowError(properties, file);
        }

        // Metadata and the inherits key are removed so they never appear in the generated table.
        SpecialConfigurationProperty.removeNormalMetaDataProperties(properties);
        properties.remove(SpecialConfigurationProperty.INHERITS.key);

        return properties;
    }

    /**
     * For core i18n bundles, return the i18n keys referenced in the javascript directories; otherwise null.
     * @throws IOException if a script file can't be read
     */
    private static final List<String> getJavascriptDirectoryPaths(String bundleName) throws IOException
    {
        // The prefix test is case-sensitive, so "core_de" gets no filtering.
        if (isUserAgent_ || !bundleName.startsWith("Core"))
        {
            return null;
        }
        else
        {
            // One entry is added per occurrence, so a key used twice in the scripts appears twice.
            List<String> onlyThese = new ArrayList<>();
            // Paths are relative to the working directory; a missing directory adds nothing
            // because its listing is null.
            for (String jsDirectoryPath : JAVASCRIPT_DIRECTORY_PATHS) {
                grep_i18n_dir(jsDirectoryPath, onlyThese);
            }
            return onlyThese;
        }
    }
    
    private static final void writeFile(File file, String bundleName, Properties properties, List<String> onlyThese, File outFile) throws IOException
    {
        if (!isUserAgent_ && bundleName.startsWith("Core")) {
            // Read before the output is opened, so a missing or unreadable script leaves any
            // existing .js untouched.
            Files.asCharSource(new File("html/js/tinymce4/langs/all_teampage.js"), StandardCharsets.UTF_8).read();
        }
        // try-with-resources closes the writer even when the TinyMCE include throws.
        try (PrintWriter out = JavaFileUtil.getBufferedUtf8PrintWriter(outFile))
        {
            final String arrayName = array_name(properties, bundleName);
        
            out.print("//"); out.print(NL);
            out.print("// DO NOT MODIFY! This file was automatically generated from"); out.print(NL);
            out.print("// " + file); out.print(NL);
            out.print("//"); out.print(NL);
            out.print(NL);
            if ( isUserAgent_ ) {
                out.print("var userAgentName=\""+bundleName+"\";"); out.print(NL);
            }
            out.print("var " + arrayName + ";"); out.print(NL);
            out.print(NL);
            // The generated accessor falls back to def when the stored value is falsy, which
            // covers both a missing key and an empty string, and to "" when def is falsy too.
            out.print("function "+function_name(properties,bundleName)+"(key, def, args) {"); out.print(NL);
            out.print("    var ret="+arrayName+"[key];"); out.print(NL);
            out.print("    return (ret) ? ret : (def) ? def : \"\";"); out.print(NL);
            out.print("}"); out.print(NL);
            if ( isUserAgent_ ) {
                // Emitted only for user agents; it calls i18n or i18n_<section> by name and
                // returns an error marker if that call throws.
                out.print("function eval_i18n(section, key) {"); out.print(NL);
                out.print("    var ret='{I18N ERROR: '+section+'#'+ key+'}';"); out.print(NL);
                out.print(" try {"); out.print(NL);
                out.print("        ret=eval('i18n'+(section ? '_'+section : '')+'(\"'+ key+'\");');"); out.print(NL);
                out.print("    } catch ( xcp) {}"); out.print(NL);
                out.print("    return ret;"); out.print(NL);
                out.print("}");out.print(NL);
            }
            out.print(NL);

            out.print(arrayName + "={");

            //  Build list of properties, optionally filtered by what actually appeared in the javascript source files
            final ArrayList<String> pairs = new ArrayList<>();
            // The TreeMap sorts the keys, so the same input always gives the same output order.
            final TreeMap<Object,Object> sortedProperties = new TreeMap<>(properties);
            for (Map.Entry<Object,Object> cur : sortedProperties.entrySet())
            {
                // Keys and values go inside double-quoted JavaScript strings, so quotes are
                // escaped and raw line breaks become \n and \r escapes.
                String key = StringEscapeUtil.escapeChars(cur.getKey().toString(), '"');
                String val = StringEscapeUtil.escapeChars(cur.getValue().toString(), '"');
                val = StringUtil.findReplace(val, NL, "\\n");
                val = StringUtil.findReplace(val, "\r", "\\r");
                //  Replace message properties in i18n resources properties files
                //  e.g.: 'Hi, #{firstname}.'   ==>   "Hi, "+eval_i18n('','firstname')+"."
                //  and   '#{@Bundle#key}'      ==>   ""+eval_i18n('bundle','key')+"" ("core" gives '')
                Matcher bundleMatcher = I18N_PROPERTIES_WITH_BUNDLE.matcher(val);
                // This must run before the plain pattern, which would also match "#{@Admin#title}"
                // and take "@Admin#title" as the key. quoteReplacement keeps any $ or \ in the key
                // literal.
                val = bundleMatcher.replaceAll(m -> {
                    final String section = m.group(1).equalsIgnoreCase("core") ? "" : m.group(1).toLowerCase();
                    return Matcher.quoteReplacement("\"+eval_i18n('" + section + "','" + m.group(2) + "')+\"");
                });
                Matcher plainMatcher = I18N_PROPERTIES.matcher(val);
                // $1 inserts the captured key, and the inserted quotes close and reopen the
                // surrounding string literal.
                val = plainMatcher.replaceAll("\"+eval_i18n('','$1')+\"");

                //  If "onlyThese" is passed in and doesn't contain this key, discard it
                if (onlyThese == null || onlyThese.contains(key))
                {
                    pairs.add("\"" + key + "\":\"" + val + "\"");
                }
            }

            //  Write the pairs separated by commas
            for (int i = 0; i < pairs.size(); i++)
            {
                // Commas go only between pairs, so the object literal has no trailing comma.
                if ( i != 0) {
                    out.print(',');
                }
                out.print(pairs.get(i));
            }

            out.print("};");
            
            // The same Core i18n condition as the pre-read at the top of writeFile, so
            // all_teampage.js is known to be readable here.
            if(!isUserAgent_ && bundleName.startsWith("Core")) {
                includeTinyMceLanguage(out, properties);
            }
            
            out.flush();
        }
    }

    private static void includeTinyMceLanguage(PrintWriter out, Properties resources) throws IOException {
        // Read from the merged properties, so a locale file can override the base bundle's
        // language.
        final String tinymce_language = resources.getProperty("tinymce_language");
        out.println();
        
        out.print("function i18nTinyMce(){");
        // A blank or absent setting, or a missing language file, skips only the language part;
        // all_teampage.js is included anyway.
        if (StringUtils.isNotBlank(tinymce_language)) {
            final File file = new File("html/js/tinymce4/langs/" + tinymce_language + ".js");
            if (file.exists()) {
                includeFile(out, file);
            } else {
                System.err.println("WARNING: no file " + file + " for " + tinymce_language);
            }
        }
        final File allTeampageFile = new File("html/js/tinymce4/langs/all_teampage.js");
        includeFile(out, allTeampageFile);
        out.println("}");
    }

    private static void includeFile(PrintWriter out, final File file) throws IOException {
        String contents = Files.asCharSource(file, StandardCharsets.UTF_8).read();
        // Line breaks are removed so the included script joins the single-line generated output;
        // "\": \"" is also tightened to "\":\"".
        contents = contents.replace("\": \"", "\":\"");
        contents = contents.replace("\r\n", "");
        contents = contents.replace("\n", "");
        out.print(contents);
    }

    public static final String getBundleName(File file) throws IOException
    {
        // Without an underscore the whole stripped name is the bundle, so Admin.properties gives
        // "Admin".
        final String name = JavaFileUtil.stripExtension(file.getName());
        final int underscore = name.indexOf('_');
        if (underscore != -1)
            return name.substring(0, underscore);
        else
            return name;
    }

    public static final void grep_i18n_dir(String dirPath, Collection<String> list) throws IOException
    {
        // Breadth-first: the starting directory is scanned first, then each queued subdirectory in
        // order until the queue is empty.
        final Queue<File> dirs = new LinkedList<>();
        File dir = new File(dirPath);
        do
        {
            grep_i18n_dir(dir, list, dirs);
            dir = dirs.poll();

        } while (dir != null);
    }

    public static final void grep_i18n_dir(File dir, Collection<String> list, Queue<File> dirs) throws IOException
    {
        // listFiles returns null for a missing path or a non-directory, which is skipped silently.
        final File[] list_files = dir.listFiles();
        if (list_files != null) {
            for (File file : list_files)
            {
                if (file.isDirectory()) {
                    dirs.offer(file);
                } else if (SCRIPT_FILE_FILTER.accept(file)) {
                    grep_i18n_file(file, list);
                }
            }
        }
    }

    public static final void grep_i18n_file(File file, Collection<String> list) throws IOException
    {
        // The whole file is read as UTF-8, and group 2 of every match is added to the list.
        String fileContents = Files.asCharSource(file, StandardCharsets.UTF_8).read();
        Matcher matcher = I18N_JS.matcher(fileContents);
        while (matcher.find())
        {
			list.add(matcher.group(2));
        }
    }
}
