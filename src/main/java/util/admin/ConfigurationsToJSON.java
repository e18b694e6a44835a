/*
 * Gathers every .properties file under an input directory, walking it breadth-first, and writes
 * them out as a single JSON object. The outer keys are directory paths relative to the input
 * directory's parent, and the inner keys are file names mapped to their loaded properties.
 * getInstanceFromArguments validates the command line and returns null after printing a message on
 * any problem. run then gathers the files into dir2configs, in order, and prints that map to the
 * output file or to standard output.
 */
package util.admin;

import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.PropertiesUtil;
import com.bralatix.sdk.util.SingleThreadPrintWriter;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Stack;

public final class ConfigurationsToJSON implements Runnable {

    /**
     * Keeps readable directories, so they can be queued, and files whose extension is "properties"
     * in any letter case. Unreadable directories are dropped with a warning.
     */
    private static final FileFilter DIRECTORY_OR_PROPERTIES_FILE = new FileFilter() {

        @Override
        public final boolean accept(final File file) {
            if (file.isDirectory()) {
                if (file.canRead()) {
                    return true;
                } else {
                    warnUnreadableDirectory(file);
                    return false;
                }
            } else if ("properties".equalsIgnoreCase(JavaFileUtil.getExtension(file.getName(), ""))) {
                return true;
            } else {
                return false;
            }
        }

    };

    private static final void warnUnreadableDirectory(final File unreadableDir) {
        System.err.println("Warning: cannot read the directory " + unreadableDir);
    }

    public static final void main(final String[] args) {
        if (args.length == 0) {
            printUsage();
            return;
        }

        final ConfigurationsToJSON convert = getInstanceFromArguments(args);
        if (convert != null) {
            convert.run();
        }
    }

    public static final ConfigurationsToJSON getInstanceFromArguments(final String[] args) {
        File inputDirectory = null;
        File outputFile = null;

        // The next argument is peeked before the switch, so each option that takes a value can
        // check that one follows.
        final Iterator<String> iter = Arrays.asList(args).iterator();
        while (iter.hasNext()) {
            final String arg = iter.next();
            final boolean hasNextArg = iter.hasNext();

            switch (arg) {
            case "-u":
            case "--usage":
            case "-?":
            case "--help": {
                printUsage();
                return null;
            }
            case "-d":
            case "--directory": {
                if (inputDirectory != null) {
                    // A repeated "-d" stops parsing, whereas a repeated "-o" below only warns,
                    // skips its value and keeps the first output file.
                    duplicateArg(arg);
                    return null;
                } else if (!hasNextArg) {
                    missingArg(arg);
                    return null;
                } else {
                    final String nextArg = iter.next();
                    inputDirectory = new File(nextArg);
                }
                break;
            }
            case "-o":
            case "--output": {
                if (outputFile != null) {
                    duplicateArg(arg);
                    if (hasNextArg) {
                        iter.next();
                    }
                } else if (!hasNextArg) {
                    missingArg(arg);
                    return null;
                } else {
                    final String nextArg = iter.next();
                    outputFile = new File(nextArg);
                }
                break;
            }
            default: {
                unknownArg(arg);
                return null;
            }
            }
        }

        // Did user set input dir?
        if (inputDirectory == null) {
            printUsage();
            return null;
        }

        // We need it to exist
        if (!inputDirectory.exists()) {
            System.err.println("No such directory " + inputDirectory);
            return null;
        }

        // We need to be able to read to it
        if (!inputDirectory.isDirectory()) {
            System.err.println(inputDirectory + " is not a directory.");
            return null;
        }
        if (!inputDirectory.canRead()) {
            System.err.println("Unable to read from the input directory " + inputDirectory + ".");
            return null;
        }

        // If a file has been presented, we should definitely be able to write to it
        if (outputFile != null) {
            if (outputFile.isDirectory()) {
                System.err.println("Output file " + outputFile + " exists and is already a directory.");
                return null;
            }
            if (outputFile.exists() && !outputFile.canWrite()) {
                System.err.println("Unable to write to the file " + outputFile + ".");
                return null;
            }
        }

        return new ConfigurationsToJSON(inputDirectory, outputFile);
    }

    private static final void duplicateArg(final String arg) {
        System.err.println("Duplicate argument '" + arg + "'.");
        System.err.println("Use --usage or --help for help.");
    }

    private static final void unknownArg(final String arg) {
        System.err.println("Unknown argument '" + arg + "'.");
        System.err.println("Use --usage or --help for help.");
    }

    private static final void missingArg(final String arg) {
        System.err.println("The '" + arg + "' requires another argument.");
        System.err.println("Use --usage or --help for help.");
    }

    private static final void printUsage() {
        System.err.println("util.admin.ConfigurationsToJSON");
        System.err.println(
                "Processes the contents of an input directory to identify .properties files containing Traction");
        System.err.println(
                "TeamPage style configuration data, gathering the properties and consolidating them in a single");
        System.err.println("Traction TeamPage style JSON configuration file.");
        System.err.println("Options:");
        System.err.println(" -d | --directory: the directory to process");
        System.err.println(" -o | --output: the destination file for the JSON output (omitted = standard output)");
        System.err.println(" -u | --usage | -? | -help: this usage information");
        System.err.println(
                " -omitSubDirectories: do not process subdirectories (subdirectories are processed by default)");
    }

    private final File                                    inputDirectory;

    private final File                                    outputFile;

    /**
     * Maps each directory key to that directory's files by name. LinkedHashMap keeps the JSON in
     * visit order.
     */
    private final Map<String, Map<String, Properties>> dir2configs;

    private ConfigurationsToJSON(final File inputDirectory, final File outputFile) {
        this.inputDirectory = inputDirectory;
        this.outputFile = outputFile;
        this.dir2configs = new LinkedHashMap<>();
    }

    @Override
    public final void run() {
        System.err.println("Processing " + this.inputDirectory + "...");
        gatherConfigurations();
        dumpJson();
    }

    private final void gatherConfigurations() {
        // A FIFO queue makes the walk breadth-first: every file in a directory is recorded before
        // any file in its subdirectories.
        final Queue<File> directories = new LinkedList<>();
        directories.add(this.inputDirectory);

        File directory = directories.poll();
        while (directory != null) {
            handleDirectory(directory, directories);
            directory = directories.poll();
        }
    }

    private final void handleFile(final File configurationFile) {
        System.err.println(" - " + configurationFile);
        // Keyed by file name within the directory, so each entry is unique, since one directory
        // cannot hold two files with the same name.
        getConfigSet(configurationFile).put(configurationFile.getName(),
                PropertiesUtil.loadProperties(configurationFile)
        );
    }

    private final void handleDirectory(final File directory, final Queue<File> directories) {
        // listFiles returns null for an I/O error, and that directory is then skipped silently.
        final File[] children = directory.listFiles(DIRECTORY_OR_PROPERTIES_FILE);
        if (children != null) {
            for (final File file : children) {
                if (file.isDirectory()) {
                    directories.add(file);
                } else {
                    handleFile(file);
                }
            }
        }
    }

    private final Map<String, Properties> getConfigSet(final File configurationFile) {
        return this.dir2configs.computeIfAbsent(getDirectoryKey(configurationFile), k -> new LinkedHashMap<>());
    }

    /**
     * Builds the key by walking parent directories up to inputDirectory, pushing each name, then
     * popping them in top-down order. For example, with input "conf" and the file
     * conf/a/b/x.properties it pushes "b", "a", "conf" and gives "conf/a/b". The walk relies on
     * File.equals matching the parent chain from listFiles to inputDirectory itself.
     */
    private final String getDirectoryKey(final File configurationFile) {
        final Stack<String> s = new Stack<>();

        File parent = configurationFile.getParentFile();
        while (!this.inputDirectory.equals(parent)) {
            s.push(parent.getName());
            parent = parent.getParentFile();
        }
        s.push(this.inputDirectory.getName());

        final StringBuilder ret = new StringBuilder();
        while (!s.isEmpty()) {
            final String parentPath = s.pop();
            ret.append(parentPath);
            if (!s.isEmpty()) {
                ret.append("/");
            }
        }
        return ret.toString();
    }

    private final void dumpJson() {
        try (PrintWriter out = createWriter()) {
            JSONUtil.printObject(out, this.dir2configs, true);
            out.flush();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace(System.err);
        }
    }

    private final PrintWriter createWriter() throws IOException {
        if (this.outputFile != null) {
            return SingleThreadPrintWriter.createUtf8Instance(this.outputFile);
        } else {
            // We don't want System.out closed, so use the flush-instead-of-close variant:
            return IOUtil.getFlushInsteadOfClosePrintWriter(IOUtil.getBufferedOutputStream(System.out));
        }
    }

}
