/*
 * Builds one JavaScript or CSS output file from each properties file named on the command line.
 * main reads any leading -css flags, then for each file build creates a State, which scans the
 * sources listed under "src" and records their timestamps. State.compile reads every source; when
 * "sort" is on, it gathers #include dependencies and reorders the inputs so that included files
 * come first. Each source is then stripped of blank lines, line comments, #include lines and block
 * comments that start a line, and the results are joined. build writes the result to "target" and,
 * in CSS mode with "split" above 1, also writes numbered part files.
 */
package com.bralatix.tools;

import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.FormUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * javascript compiler, call as: java com.bralatix.tools.JavascriptCompiler [-css] foo.properties bar.properties ...
 */
public class JavascriptCompiler
{
    /**
     * Group 1 is the included name, made only of letters, dots and asterisks, so for the line
     * #include "ui.widgets.*"; it yields ui.widgets.* and the quotes and semicolon are dropped.
     */
    public final static Pattern INCLUDE = Pattern.compile("^#include[ ]+[\"']*([a-zA-Z\\.\\*]+)[;\"']*", Pattern.UNIX_LINES | Pattern.MULTILINE);
    public final static Pattern COMMENT = Pattern.compile("^[ ]*/\\*.*?\\*/", Pattern.UNIX_LINES | Pattern.MULTILINE | Pattern.DOTALL);

    public final static boolean DEBUG = false;

    /**
     * includeSeparators makes compile print a header line and a banner before each file; without
     * it, as in CSS, each file's output is trimmed instead.
     */
    public enum Mode
    {
        JS("javascript", ".js", true),
        CSS("css", ".css", false);

        final public String suffix;
        final public String typename;
        final public boolean includeSeparators;

        private Mode(String typename, String suffix, boolean separators)
        {
            this.typename = typename;
            this.suffix = suffix;
            this.includeSeparators = separators;
        }
    }

    public static final class Options
    {
    }

    /**
     * Records that the input with id obj includes the id dep.
     */
    public static final class Dependency
    {
        public String obj;
        public String dep;

        public Dependency(String obj, String dep)
        {
            this.obj = obj;
            this.dep = dep;
        }

        public String toString()
        {
            return obj + " -> " + dep;
        }
    }

    /**
     * Equality and hashing use only id, so two files that map to the same id count as one key in a
     * status map; compareTo orders ids ignoring case.
     */
    public static final class Input implements Comparable<Input>
    {
        public String path;
        public String id;
        /**
         * True when the file was named directly in "src" rather than found by walking a listed
         * directory.
         */
        private boolean isExplicitFile;

        public Input(String abspath, String id, boolean isExplicitFile)
        {
            this.path = abspath;
            this.id = id;
            this.isExplicitFile = isExplicitFile;
        }

        public boolean isExplicitFile() {
            return isExplicitFile;
        }

        public int hashCode()
        {
            return id.hashCode();
        }

        public int compareTo(Input o)
        {
            // A null argument sorts before any input.
            if (o == null)
                return 1;
            return String.CASE_INSENSITIVE_ORDER.compare(id, o.id);
        }

        public boolean equals(Object o)
        {
            return (o instanceof Input && ((Input) o).id.equals(id));
        }

        public String toString()
        {
            return id;
        }
    }
    
    /**
     * Answers transitive dependency queries over a set of direct dependencies.
     */
    public static final class DependencyChecker
    {
        /**
         * Maps each including id to the set of ids it names directly.
         */
        private HashMap<String, Collection<String>> depMap = new HashMap<String, Collection<String>>();

        public DependencyChecker(Collection<Dependency> deps)
        {
            for (Dependency d : deps)
            {
                Collection<String> set = depMap.get(d.obj);
                if (set == null)
                {
                    set = new HashSet<String>();
                    depMap.put(d.obj, set);
                }
                set.add(d.dep);
            }
        }

        /**
         * Starts each query with a fresh visited set, so results never carry over between calls.
         */
        public boolean dependsOn(Input a, Input b)
        {
            return dependsOn(a.id, b.id, new HashSet());
        }

        /**
         * Walks the include graph depth first; the checked set stops revisits, so cycles end. With
         * a->b and b->c, asking whether a depends on c fails the direct check, then recurses into
         * b, whose set contains c.
         */
        private boolean dependsOn(String a, String b, Collection<String> checked)
        {
            Collection<String> deps = depMap.get(a);
            if (deps == null)
                return false;

            if (deps.contains(b))
                return true;

            for (String dep : deps)
            {
                if (!checked.contains(dep))
                {
                    checked.add(dep);
                    if (dependsOn(dep, b, checked))
                        return true;
                }
            }

            return false;
        }
    }

    /**
     * Holds everything for one properties file: its settings, the scanned inputs with their
     * timestamps, and the last compiled text, which is reused until the inputs change.
     */
    public final static class State
    {
        private File properties = null;
        private String contents;
        private MapPropertyStore propstore;
        /**
         * Insertion-ordered map from each input to its file timestamp at the last scan; null until
         * the first scan.
         */
        private LinkedHashMap<Input, Long> status;
        /**
         * Time of the last compile, 0 before any compile.
         */
        private long lastModified = 0;
        private String name;
        private Mode mode;

        /**
         * Properties are loaded once, here; later edits to the properties file are not seen by
         * this State.
         */
        public State(File propertiesFile, Mode mode, Options options) throws IOException
        {
            this.properties = propertiesFile;
            this.mode = mode;
            this.name = FileUtil.removeExtension(propertiesFile.getName());
            this.propstore = new MapPropertyStore("JavascriptCompiler", FileUtil.loadProperties(propertiesFile));
        }

        /**
         * Get contents, compile if needed to bring up to date.
         */
        public byte[] getContents(PrintWriter log, PrintWriter err) throws IOException
        {
            // The first call always scans and compiles; later calls rescan and recompile only when
            // getNewStatus reports a change.
            boolean recompile = false;
            if (status == null || contents == null)
            {
                status = getStatus();
                recompile = true;
            }
            else
            {
                LinkedHashMap<Input, Long> new_status = getNewStatus();
                if (new_status != null)
                {
                    status = new_status;
                    recompile = true;
                }
            }

            if (recompile)
            {
                contents = compile(log, err);
                lastModified = System.currentTimeMillis();
            }

            // The cached string is encoded again on every call.
            return contents.getBytes(Encoding.getInternalEncoding());
        }

        /**
         * Scans lazily, so calling this before getContents fixes the status that getContents later
         * compares against.
         */
        public Set<Input> getInputs()
        {
            if (status == null)
                status = getStatus();
            return status.keySet();
        }

        public long lastModified()
        {
            return lastModified;
        }

        public boolean needsSort()
        {
            return SimpleProperties.loadBoolean(propstore, "sort", true);
        }

        public String getTarget()
        {
            return SimpleProperties.loadString(propstore, "target", null);
        }

        public int getSplit()
        {
            return SimpleProperties.loadInt(propstore, "split", 0);
        }

        public String getName()
        {
            return name;
        }

        /**
         * Reads every input into memory, orders the inputs, then transforms and appends each one
         * to an in-memory writer; the return value becomes the cached contents.
         */
        private String compile(PrintWriter log, PrintWriter err) throws IOException
        {
            long start = System.currentTimeMillis();

            StringWriter sw = new StringWriter();
            PrintWriter out = new PrintWriter(sw);

            String target = getTarget();
            HashMap<Input, String> contentMap = new HashMap<Input, String>();
            ArrayList<Dependency> deps = new ArrayList<Dependency>(); // discovered by analyzing content
            // A live key view of status, also used to expand wildcard includes.
            Set<Input> inputfiles = status.keySet();
            ArrayList<Input> sortedInputs = new ArrayList<Input>();
            sortedInputs.addAll(inputfiles);

            // if we are going to sort the files, we need to 
            // have everything in memory to gather deps so we can sort
            // otherwise, just build the map of input to content
            if (needsSort())
            {
                // Sorting by id ignoring case first means inputs with no dependencies between them
                // come out in alphabetical order.
                Collections.sort(sortedInputs);

                for (Input file : sortedInputs)
                {
                    String id = file.id;
                    String content = read(file.path);
                    getDependencies(id, content, inputfiles, deps);
                    contentMap.put(file, content);
                }

                sort(sortedInputs, deps);
            }
            else
            {
                // Without sorting, output follows the scan order: the order of the "src" entries,
                // then the order that listFiles returns.
                for (Input file : sortedInputs)
                {
                    String content = read(file.path);
                    contentMap.put(file, content);
                }
            }

            // write to output file
            if (mode.includeSeparators)
            {
                out.println("// generated from " + properties + " on " + new Date());
                out.println();
            }

            for (Input id : sortedInputs)
            {
                String content = contentMap.get(id);

                // The banner below names the id, while the body has already lost its comments and
                // blank lines.
                String output = transform(id.id, content);

                if (mode.includeSeparators)
                {
                    out.println("//------------------------------------------------------------------------");
                    out.println("// " + id.id);
                    out.println();
                }
                else
                {
                    // CSS parts are trimmed and printed with no separator between files.
                    output = output.trim();
                }

                out.print(output);

                if (mode.includeSeparators)
                    out.println();
            }
            out.flush();
            long end = System.currentTimeMillis();
            log.println("Compiled " + target + " in " + (end - start) + "ms");
            log.flush();
            return sw.toString();
        }

        /**
         * Returns the new set of files if the list of source files or their time stamps have changed.
         * If there is no change, return null. 
         */
        public LinkedHashMap<Input, Long> getNewStatus()
        {
            // Reports a change when the number of inputs differs, when an input is new, or when
            // its timestamp is later than before; a file whose timestamp goes back counts as
            // unchanged.
            LinkedHashMap<Input, Long> compare = getStatus();
            boolean isModified = false;
            if (compare.size() == status.size())
            {
                for (Map.Entry<Input, Long> e : compare.entrySet())
                {
                    Long oldDate = status.get(e.getKey());
                    if (oldDate == null || oldDate < e.getValue())
                    {
                        isModified = true;
                        break;
                    }
                }
            }
            else
                isModified = true;

            return (isModified || status == null) ? compare : null;
        }

        /**
         * Get a map of the current source file to time stamp
         */
        private LinkedHashMap<Input, Long> getStatus()
        {
            // Each "src" entry is searched with its own parent as base, so a listed directory
            // keeps its name in the ids. For src=js/ui, the file js/ui/menu.js gets id ui.menu,
            // while the same file listed directly gets js.ui.menu.
            LinkedHashMap<Input, Long> ret = new LinkedHashMap<Input, Long>();

            ArrayList<String> src = new ArrayList<String>();
            SimpleProperties.loadList(propstore, "src", src, 1);
            for (String s : src)
            {
                File path = new File(s);
                find(path, mode.suffix, path.getParentFile(), ret, false);
            }
            return ret;
        }

        /**
         * Recursively find all files in hierarchy passing filter.
         * Note ID is made relative to base.
         */
        private void find(File file, String endsWith, File base, LinkedHashMap<Input, Long> status, boolean isRecursive)
        {
            // Only the top-level call passes false, so only a file named directly is marked
            // explicit and has its id built from its full path.
            if (file.isDirectory())
            {
                // listFiles returns null when the directory cannot be read, so such a directory
                // is skipped.
                File cur[] = file.listFiles();
                if (cur == null)
                    return;
                for (File f : cur)
                {
                    find(f, endsWith, base, status, true);
                }
            }
            else if (file.getName().endsWith(endsWith))
            {
                // A later file with an id already present replaces the timestamp but keeps the
                // first Input's path.
                Input input = new Input(file.getPath(), path2id(file, isRecursive ? base : null), !isRecursive);
                status.put(input, file.lastModified());
            }
        }

        /**
         * Filters lines one at a time before the block-comment pass in transform runs.
         */
        private final FileUtil.LineHandler getTransformLineHandler(final PrintWriter pw)
        {
            return new FileUtil.LineHandler()
            {
                public final void onLine(String line)
                {
                    // Blank and // lines are tested after trimming, but #include only at column 0,
                    // so an indented #include line is kept.
                    String trimmed = line.trim();
                    // don't output empty lines to reduce bandwidth
                    if (trimmed.isEmpty())
                        return;

                    // being a little more aggressive - exclude line comments too
                    if (trimmed.startsWith("//"))
                        return;

                    // exclude #includes
                    if (line.startsWith("#include "))
                        return;

                    pw.println(line);
                }
            };
        }

        /**
         * Transform the contents of a given file to remove things
         * we don't need, like empty lines and comments.
         */
        private final String transform(String id, String content)
        {
            // The pass over lines runs first, so the COMMENT pattern sees the joined text without
            // blank lines or // lines.
            try
            {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                FileUtil.foreachLine(new StringReader(content), getTransformLineHandler(pw));
                pw.flush();

                String ret = sw.toString();
                Matcher m = COMMENT.matcher(ret);
                ret = m.replaceAll("");

                return ret;
            }
            catch (IOException e)
            {
                // If reading the lines fails, the file's text is used unchanged.
                return content;
            }
        }

        /**
         * Read a file into a java string.
         */
        private final String read(String path) throws IOException
        {
            // Read as UTF-8; the reader is closed in finally even when reading throws.
            File file = new File(path);

            Reader reader = null;
            try
            {
                reader = FileUtil.getBufferedUtf8Reader(file);
                return FileUtil.readContent(reader);
            }
            finally
            {
                FileUtil.close(reader);
            }
        }

        /**
         * Get dependencies in a given file.
         */
        public final void getDependencies(String obj, String content, Collection<Input> inputs, ArrayList<Dependency> list)
        {
            // Every #include match adds one or more dependencies for obj to list, including
            // duplicates.
            Matcher matcher = INCLUDE.matcher(content);
            while (matcher.find())
            {
                String dep = matcher.group(1);
                addDependency(obj, dep, inputs, list);
            }
        }

        public void addDependency(String obj, String dep, Collection<Input> inputs, ArrayList<Dependency> list)
        {
            // For ui.* the base is ui., which matches ui.menu but not ui.menu.item, because
            // nothing after the base may contain a dot.
            if (dep.endsWith(".*")) // handle wildcards
            {
                String base = dep.substring(0, dep.length() - 1);
                for (Input input : inputs)
                {
                    if (input.id.startsWith(base) && input.id.substring(base.length()).indexOf('.') == -1)
                    {
                        list.add(new Dependency(obj, input.id));
                    }
                }
            }
            else
            {
                // A name with no dot is taken relative to obj's package: obj ui.menu and dep util
                // give ui.util. If obj has no dot, lastIndexOf gives -1 and the name stays as is.
                if (dep.indexOf('.') == -1)
                    dep = obj.substring(0, obj.lastIndexOf('.') + 1) + dep;
                list.add(new Dependency(obj, dep));
            }
        }

        /**
         * Sort the collection of objects according to the given dependencies.
         * @return always 1.
         */
        public final int sort(ArrayList<Input> objects, Collection<Dependency> dependencies)
        {
            // An insertion pass: each input goes just before the first already placed input that
            // depends on it, or at the end if none does. With [a, b] where a includes b, b is
            // inserted at index 0, giving [b, a].
            DependencyChecker checker = new DependencyChecker(dependencies);

            ArrayList<Input> sorted = new ArrayList<Input>();
            for (Input input : objects)
            {
                boolean added = false;
                for (int i = 0; i < sorted.size(); ++i)
                {
                    Input check = sorted.get(i);
                    if (checker.dependsOn(check, input))
                    {
                        sorted.add(i, input);
                        added = true;
                        break;
                    }
                }
                if (!added)
                    sorted.add(input);
            }

            // replace contents of array list
            objects.clear();
            objects.addAll(sorted);

            return 1;
        }

        private final String path2id(File file, File base)
        {
            // Removes the base directory and its separator, switches to forward slashes, turns
            // them into dots and drops the suffix; js/ui/menu.js with base js becomes ui.menu.
            String path = file.getPath();
            if (base != null && path.startsWith(base.getPath()))
                path = path.substring(base.getPath().length() + 1);
            String ipath = FileUtil.platformIndependentPath(path);
            return FormUtil.findReplace(ipath, "/", ".").substring(0, ipath.length() - mode.suffix.length());
        }
    }

    /**
     * Both writers go to the same stderr writer when created by main.
     */
    public PrintWriter log = null;
    public PrintWriter err = null;

    private JavascriptCompiler(PrintWriter log, PrintWriter err)
    {
        super();
        this.log = log;
        this.err = err;
    }

    private void build(File properties, Mode mode, Options options) throws IOException
    {
        State state = new State(properties, mode, options);

        String target = state.getTarget();
        // A missing target ends this build; main catches the exception, reports it and moves on to
        // the next file.
        if (target == null)
            throw new NullPointerException("No target= in .properties file");

        File targetFile = new File(target);
        File parentDir = targetFile.getParentFile();
        // Fails when the parent path exists but is not a directory, or when it does not exist and
        // cannot be created.
        if (parentDir != null && ((parentDir.exists() && !parentDir.isDirectory()) || (!parentDir.exists() && !parentDir.mkdirs())))
            throw new IOException("The parent directory for the output file " + targetFile + "(" + mode.typename + " - " + properties + ")  could not be created.");

        byte[] contents = state.getContents(log, err);
        write(targetFile, contents);

        // write the split files
        if(mode == Mode.CSS && state.getSplit() > 1)
            writeSplitParts(targetFile, contents, state.getSplit());
    }

    /**
     * Divides the bytes into split parts near equal sizes, ending each part except the last just
     * after a closing brace. For 100 bytes and split 3, chunk is 33; if the first } at or after
     * byte 33 is at 40, the first part is bytes 0 to 40 and the second starts searching at 74.
     */
    private void writeSplitParts(File target, byte[] contents, int split) throws IOException
    {
        int chunk = contents.length / split;
        int start = 0;
        int num = 0;
        for (int i = 0; i < split; ++i)
        {
            File f = getSplitFile(target, num);
            int end = i!=split-1 ? getSplitOffset(start+chunk, contents) : contents.length; 
            // An empty part, which occurs when an earlier search ran to the end, is skipped, and
            // num advances only for written parts, so file numbers stay consecutive.
            if(end > start)
            {
                write(f, contents, start, (end-start));
                num++;
            }
            start = end;
        }
    }
    
    private File getSplitFile(File target, int i)
    {
        return new File(target.getParentFile(), getSplitFileName(target.getName(), i));
    }

    /** Returns the split file name for a given target and index (0-based). */
    public final static String getSplitFileName(String name, int index)
    {
        // Numbering is one-based: site.css with index 0 becomes site-1.css.
        return name.replace(".css", "-" + (index+1) + ".css");
    }
    
    private int getSplitOffset(int start, byte[] contents)
    {
        // advance from the even split point to just past the next
        // unescaped closing curly brace, so CSS is only split between rules
        if (start >= contents.length)
            return contents.length;
        do
        {
            // A brace preceded by a backslash is escaped and is skipped.
            if((start == 0 || contents[start-1] != '\\') && contents[start] == '}')
                return start+1;
            start++;
        } while(start < contents.length);

        return contents.length;
    }
    
    public void write(File file, byte[] contents) throws IOException
    {
        write(file, contents, 0, contents.length);
    }

    public void write(File file, byte[] contents, int start, int length) throws IOException
    {
        // Replaces any existing file; try-with-resources closes the stream even if the write
        // fails.
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(contents, start, length);
            out.flush();
        }
    }

    public final static void main(String args[]) throws IOException
    {
        PrintWriter err = new PrintWriter(System.err);
        JavascriptCompiler jsc = new JavascriptCompiler(err, err);

        Options options = new Options();

        Mode mode = Mode.JS;
        int start;
        // Any number of leading -css flags switch every remaining file to CSS mode; a -css
        // appearing later is treated as a file name.
        for (start = 0; start < args.length && "-css".equals(args[start]); start++)
        {
            mode = Mode.CSS;
        }
        for (int i = start; i < args.length; i++)
        {
            File file = new File(args[i]);
            // Each file is built on its own, so one failure is printed and the remaining files are
            // still built.
            try
            {
                jsc.build(file, mode, options);
            }
            catch (Exception e)
            {
                System.err.println("Compilation of " + file + " FAILED:");
                e.printStackTrace(System.err);
            }
        }
    }
}
