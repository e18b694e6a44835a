/*
 * Turns properties files named on the command line into JavaScript files, each declaring a lookup
 * object and an accessor function. main picks user-agent or i18n mode from a leading flag or from
 * each path, and stores it in static fields that compile and the naming helpers read, so the mode
 * must be set before compile runs. compile loads the properties and, for Core bundles, keeps only
 * keys found in i18n("...") calls under the script directories. It rewrites #{...} references into
 * eval_i18n calls and writes the sorted pairs to a .js file beside the input. In i18n mode it also
 * appends a function holding TinyMCE language data.
 */
package tsi.gen;

import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.FormUtil;

import core.traction.Engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * Reads in properties files to make Javascript I18N resource files.
 * </p>
 *
 * <p>
 * Properties files contain a name/value pair on each line and '#' prefixed
 * lines are treated as comments (the '#' is ignored). A name/value pair is
 * separated by an '=' or ':' delimeter and the value can be more than one line
 * if it ends with a '\'.
 * </p>
 *
 * <p>
 * This implementation uses the java.util.Properties class to read in the file
 * content and then it escapes any double quotes with a '\' character and
 * replaces any "#{field}" with \"+eval_i18n('','field')+\".
 * </p>
 */
public class Properties2Javascript {

    /**
     * Relative to the working directory; each is searched recursively when a Core bundle is
     * compiled.
     */
    public static final String[] JAVASCRIPT_DIRS = { "images/modern/js",
                                                     "util/license/js",
                                                     "js",
                                                     "ts",
                                                     "html",
                                                     "html/js"
    };

    /**
     * Fixed to "\n", so generated files use Unix line ends on every platform.
     */
    public static final String NL = "\n";
    public static final Pattern i18n2 = Pattern.compile("#\\{@([^ \\}]*?)#([^ \\}]*?)\\}");
    /**
     * Matches "#{key}"; it would also match the two-part form, which is why i18n2 is applied
     * first.
     */
    public static final Pattern i18n1 = Pattern.compile("#\\{([^ \\}]*?)\\}");
    /**
     * Captures only a double-quoted literal first argument of i18n(, so keys passed in variables
     * or single quotes are not found.
     */
    public static final Pattern i18n = Pattern.compile("i18n\\(\"([^\"]*)\"");

    public static void main(String[] args) {
        if (NL == null) {
            System.out.print("Failed to get line separator.");
            System.out.print(NL);
            return ;
        }

        boolean result = false;
        int start;

        // With no arguments nothing is compiled and nothing is printed.
        if (args.length > 0) {

            // A flag fixes the mode for every following file; without one, the mode is inferred
            // per file and numbering starts at args[0].
            if ("-i18n".equals(args[0])) {
                isUserAgent_ = false;
                isModeFixed_ = true;
                start = 1;
            } else
            if ("-ua".equals(args[0])) {
                isUserAgent_ = true;
                isModeFixed_ = true;
                start = 1;
            } else {
                isModeFixed_ = false;
                start = 0;
            }

            for (int i=start; i<args.length; i++) {
                String file = args[i];

                if (isModeFixed_ == false) {
                    // Both separator styles are checked so Windows and Unix paths are recognised.
                    isUserAgent_ = file.indexOf("config/useragents/") != -1
                                || file.indexOf("config\\useragents\\") != -1;
                }

                result = compile(file);
                if (result) {
                    System.out.print((i+1-start)+" success    "+args[i]);
                    System.out.print(NL);
                } else {
                    System.out.print((i+1-start)+" failed     "+args[i]);
                    System.out.print(NL);
                }
            }
        }
    }

    /**
     * Shared mode state, read by array_name, function_name and compile; it is static, so calls
     * within one run share it.
     */
    private static boolean isModeFixed_ = false;
    private static boolean isUserAgent_ = true;

    /**
     * E.g. in i18n mode with fname "Admin" and no js_bundle this gives "i18nResources_admin"; a
     * "core" bundle gives plain "i18nResources".
     */
    public static final String array_name(Properties properties, String fname) {
        return isUserAgent_ ? "userAgentProps"
             : "i18nResources" + appendage(properties, fname);
    }

    public static final String function_name(Properties properties, String fname) {
        return isUserAgent_ ? "ua"
             : "i18n" + appendage(properties, fname);
    }

    public static final String function_name_msg(Properties properties, String fname) {
        return function_name(properties, fname) + "Msg";
    }

    private static final String appendage(Properties properties, String fname) {
        // A js_bundle property overrides the lowercased file name as the suffix source.
        String bundle = properties.getProperty("js_bundle");
        if (bundle == null) {
            bundle = fname.toLowerCase();
        }

        return appendage(bundle);
    }

    private static final String appendage(String bundle) {
        // "core" maps to an empty suffix so the core bundle keeps the bare names.
        if (bundle != null && !bundle.equals("core")) {
            bundle = "_"+bundle;
        } else {
            bundle = "";
        }
        return bundle;
    }

    public static boolean compile(String file) {
        if (file == null) {
            return false;
        }

        try {
            String fname = fname(file);
            ArrayList<String> onlyThese = null;

            // Only i18n-mode files whose base name starts with "Core" (case-sensitive) are
            // filtered by usage.
            if (isUserAgent_ == false && fname.startsWith("Core")) {
                onlyThese = new ArrayList<String>();

                for (int i=0; i<JAVASCRIPT_DIRS.length; i++) {
                    grep_i18n_dir(JAVASCRIPT_DIRS[i], onlyThese);
                }
            }

            // The output is opened, and any existing file truncated, before the properties load; a
            // load failure closes it and rethrows to the outer catch, which returns false.
            FileOutputStream fos = new FileOutputStream(outfile(file));
            OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);

            PrintWriter out = new PrintWriter(osw);

            Properties properties;
            try {
                if (isUserAgent_) {
                    properties = Engine.config.loadFile(file).getProperties();
                } else {
                    try (FileInputStream fis = new FileInputStream(file)) {
                        properties = new Properties();
                        properties.load(fis);
                    }
                }
            } catch (IOException loadError) {
                out.close();
                throw loadError;
            }

            String arrayName = array_name(properties, fname);

            out.print("//");
            out.print(NL);
            out.print("// DO NOT MODIFY! This file was automatically generated from");
            out.print(NL);
            out.print("// "+file);
            out.print(NL);
            out.print("//");
            out.print(NL);
            out.print(NL);

            if (isUserAgent_) {
                out.print("var userAgentName=\""+fname+"\";");
                out.print(NL);
            }

            out.print("var "+arrayName+";");
            out.print(NL);
            out.print(NL);
            // The generated function ignores args and returns the default, or an empty string,
            // when the stored value is missing or falsy.
            out.print("function "+function_name(properties, fname)+"(key, def, args) {");
            out.print(NL);
            out.print("    var ret="+arrayName+"[key];");
            out.print(NL);
            out.print("    return (ret) ? ret : (def) ? def : \"\";");
            out.print(NL);
            out.print("}");
            out.print(NL);

            // eval_i18n builds a function name such as i18n_admin, or i18n for an empty section,
            // calls it with the key and returns an error placeholder if the call throws.
            if (isUserAgent_) {
                out.print("function eval_i18n(section, key) {");
                out.print(NL);
                out.print("    var ret='{I18N ERROR: '+section+'#'+ key+'}';");
                out.print(NL);
                out.print(" try {");
                out.print(NL);
                out.print("        ret=eval('i18n'+(section ? '_'+section : '')+'(\"'+ key+'\");');");
                out.print(NL);
                out.print("    } catch ( xcp) {}");
                out.print(NL);
                out.print("    return ret;");
                out.print(NL);
                out.print("}");
                out.print(NL);
            }

            out.print(NL);
            out.print(arrayName+"={");

            ArrayList<String> pairs = new ArrayList<String>();
            Matcher matcher;

            // Sorting by key makes the output order stable between runs; Properties keys are
            // Strings, so natural ordering applies.
            TreeMap<Object, Object> sorted = new TreeMap<Object, Object>(properties);

            for (Map.Entry<Object, Object> cur : sorted.entrySet()) {

                String key = FormUtil.escapeChars(cur.getKey().toString(), '"');
                String val = FormUtil.escapeChars(cur.getValue().toString(), '"');

                // Literal line breaks become \n and \r escapes so each value stays a one-line
                // JavaScript string.
                val = FormUtil.findReplace(val, "\n", "\\n");
                val = FormUtil.findReplace(val, "\r", "\\r");

                // Order matters: running i18n1 first would turn "#{@admin#title}" into a key named
                // "@admin#title". Because the value sits inside "...", "See #{help}" becomes See
                // "+eval_i18n('','help')+", a string concatenation.
                matcher = i18n2.matcher(val);
                val = matcher.replaceAll("\"+eval_i18n('$1','$2')+\"");

                matcher = i18n1.matcher(val);
                val = matcher.replaceAll("\"+eval_i18n('','$1')+\"");

                // The filter compares the escaped key with the raw names grepped from the scripts.
                if (onlyThese != null && onlyThese.contains(key) == false) {
                    continue;
                }

                pairs.add("\""+key+"\":\""+val+"\"");
            }

            // Commas go only between pairs, so there is no trailing comma.
            for (int i=0; i<pairs.size(); i++) {
                if (i != 0) {
                    out.print(',');
                }
                out.print(pairs.get(i));
            }

            out.print("};");

            if (isUserAgent_ == false) {
                includeTinyMceLanguage(out, properties);
            }
            out.flush();
            out.close();

            return true;
        }
        catch (IOException io) {
            io.printStackTrace();
            return false;
        }
    }

    /**
     * If tinymce_language is absent the path becomes "null.js", which normally does not exist and
     * is then skipped.
     */
    private static void includeTinyMceLanguage(PrintWriter out, Properties resources) throws IOException, FileNotFoundException {
        String tinymce_language = resources.getProperty("tinymce_language");

        out.println();
        out.print("function i18nTinyMce(){");

        File file = new File("html/js/tinymce4/langs/"+tinymce_language+".js");


        if (file.exists()) {
            includeFile(out, file);
        }

        // Not checked with exists(); a missing file raises FileNotFoundException, which
        // includeFile swallows, so it adds nothing.
        File teampageFile = new File("html/js/tinymce4/langs/all_teampage.js");
        includeFile(out, teampageFile);

        out.println("}");
    }

    /**
     * Collapses '": "' to '":"' and strips line breaks so the file contents are printed on a
     * single line inside i18nTinyMce.
     */
    private static void includeFile(PrintWriter out, File file)
                    throws IOException, FileNotFoundException {
        try (FileInputStream in = new FileInputStream(file)) {
            String contents = FileUtil.readContent(in, StandardCharsets.UTF_8);
            contents = contents.replace("\": \"", "\":\"");
            contents = contents.replace("\r\n", "");
            contents = contents.replace("\n", "");
            out.print(contents);
        } catch (IOException exc) {
            // unreadable language files are skipped
        }
    }

    /**
     * E.g. "lang/Core_fr.properties" becomes "Core_fr" and then "Core"; only the last '_' part is
     * cut, and a name without '_' is kept whole.
     */
    public static final String fname(String infile) throws IOException {
        infile = FileUtil.stripPath(infile);
        int i = infile.lastIndexOf('.');
        if (i != -1) {
            infile = infile.substring(0, i);
        }

        i = infile.lastIndexOf('_');
        if (i != -1) {
            infile = infile.substring(0, i);
        }

        return infile;
    }

    /**
     * Keeps the directory, so "lang/Core_fr.properties" becomes "lang/Core_fr.js" next to its
     * input.
     */
    public static final String outfile(String infile) throws IOException {
        int i = infile.lastIndexOf('.');
        if (i != -1) {
            infile = infile.substring(0, i);
        }

        return infile+".js";
    }

    public static final void grep_i18n_dir(String dir,
                                           ArrayList<String> list)
        throws IOException {

        grep_i18n_dir(new File(dir), list);
    }

    public static final void grep_i18n_dir(File dirfile,
                                           ArrayList<String> list)
        throws IOException {

        // list returns null when the path is not a readable directory, which sz treats as no
        // files.
        String[] files = dirfile.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".js")
                    || name.endsWith(".ts")
                    || name.endsWith(".jsx")
                    || name.endsWith(".tsx");
            }
        });

        int sz = (files != null) ? files.length : 0;

        for (int i=0; i<sz; i++) {
            grep_i18n_file(new File(dirfile, files[i]), list);
        }

        // Recurses into each subdirectory; a key used in several files is added once per use.
        File [] dirs = dirfile.listFiles(FileUtil.FILTER_DIRECTORIES_ONLY);

        if (dirs != null) {
            for (File each : dirs) {
                grep_i18n_dir(each, list);
            }
        }
    }

    public static final void grep_i18n_file(File infile,
                                            ArrayList<String> list)
        throws IOException {

        FileReader fr = null;

        try {
            // An unreadable file is reported and skipped rather than failing the whole compile;
            // FileReader uses the platform default charset.
            fr = new FileReader(infile);
        }

        catch (IOException ioe) {
            System.err.println("Could not read file "+infile+" due to "+ioe.getMessage());
            return; // bail
        }

        String content = FileUtil.readContent(fr);
        Matcher matcher = i18n.matcher(content);

        while (matcher.find()) {
            // Duplicates are kept; compile only calls contains on the list, so they do no harm.
            list.add(matcher.group(1));
        }

        FileUtil.close(fr);
    }
}
