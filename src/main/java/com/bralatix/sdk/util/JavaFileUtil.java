package com.bralatix.sdk.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableSet;

/** File and path helpers built on java.io.File, commons-io and guava. */
public class JavaFileUtil {

    /** Characters that are illegal or discouraged in file names on at least one platform. */
    public static final CharMatcher ILLEGAL_OR_DISCOURAGED_FILENAME_CHAR =
        CharMatcher.anyOf("\\/:*?\"<>|").or(CharMatcher.javaIsoControl());

    /** Maps a '/' separated path to one using the platform's separator. */
    public static final Function<String, String> PLATFORM_INDEPENDENT2SPECIFIC_PATH_PROVIDER = JavaFileUtil::platformSpecificPath;

    private static final String DEFAULT_FILE_BASE_NAME = "file";

    /** The outcome of a request to delete a file. */
    public enum DeleteRequestStatus {
        /** The file was deleted. */
        DELETED,
        /** There was no file to delete. */
        DID_NOT_EXIST,
        /** The file could not be deleted now and will be deleted when the JVM exits. */
        DELETE_ON_EXIT,
        /** The file could not be deleted. */
        FAILED;

        public final boolean failed() {
            return this == FAILED;
        }
    }

    // ---- paths as strings ----

    public static final String platformSpecificPath(final String path) {
        if (path == null) return null;
        return File.separatorChar == '/' ? path.replace('\\', '/') : path.replace('/', File.separatorChar);
    }

    public static final String platformIndependentPath(final String path) {
        if (path == null) return null;
        return path.replace(File.separatorChar, '/');
    }

    public static final String filePathToUrlPath(final String filePath) {
        return platformIndependentPath(filePath);
    }

    public static final String urlPathToFilePath(final String urlPath) {
        return platformSpecificPath(urlPath);
    }

    private static final int lastSeparator(final String path) {
        return Math.max(path.lastIndexOf('/'), Math.max(path.lastIndexOf('\\'), path.lastIndexOf(File.separatorChar)));
    }

    /** Returns the last component of the path (the file name). */
    public static final String stripPath(final String path) {
        if (path == null) return null;
        return path.substring(lastSeparator(path) + 1);
    }

    /** Returns the path without its last component (and without the separator before it); "" if there is none. */
    public static final String stripLastPathComponent(final String path) {
        if (path == null) return null;
        final int sep = lastSeparator(path);
        return sep < 0 ? "" : path.substring(0, sep);
    }

    /** Returns the file name without its extension. */
    public static final String stripExtension(final String fileName) {
        if (fileName == null) return null;
        final int dot = fileName.lastIndexOf('.');
        return dot <= lastSeparator(fileName) ? fileName : fileName.substring(0, dot);
    }

    /** Returns the extension (without the dot), or "" if there is none. */
    public static final String getExtension(final String fileName) {
        return getExtension(fileName, "");
    }

    /** Returns the extension (without the dot), or defaultValue if there is none. */
    public static final String getExtension(final String fileName, final String defaultValue) {
        if (fileName == null) return defaultValue;
        final int dot = fileName.lastIndexOf('.');
        if (dot <= lastSeparator(fileName) || dot == fileName.length() - 1) return defaultValue;
        return fileName.substring(dot + 1);
    }

    public static final String removeTrailingSeparator(final String path) {
        if (path == null) return null;
        String result = path;
        while (result.length() > 1 && (result.endsWith("/") || result.endsWith("\\") || result.endsWith(File.separator))) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static final String removeLeadingAndTrailingSeparators(final String path) {
        if (path == null) return null;
        String result = removeTrailingSeparator(path);
        while (!result.isEmpty() && (result.startsWith("/") || result.startsWith("\\") || result.startsWith(File.separator))) {
            result = result.substring(1);
        }
        return removeTrailingSeparator(result);
    }

    /** Joins two path parts with the given separator, without doubling it. */
    public static final String joinPath(final String first, final String second, final String separator) {
        if (StringUtils.isEmpty(first)) return second;
        if (StringUtils.isEmpty(second)) return first;
        return StringUtils.removeEnd(first, separator) + separator + StringUtils.removeStart(second, separator);
    }

    /** Returns the parent of a '/' separated URI path, ending with '/'; null if there is none. */
    public static final String getParentUri(final String uri) {
        if (uri == null) return null;
        String path = uri;
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        final int slash = path.lastIndexOf('/');
        return slash < 0 ? null : path.substring(0, slash + 1);
    }

    /** Joins path components with the platform's separator. */
    public static final String getDescendantPathSpec(final String... components) {
        final StringBuilder sb = new StringBuilder();
        for (final String component : components) {
            if (StringUtils.isEmpty(component)) continue;
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != File.separatorChar) sb.append(File.separatorChar);
            sb.append(platformSpecificPath(component));
        }
        return sb.toString();
    }

    public static final File getDescendant(final File root, final String... components) {
        File result = root;
        for (final String component : components) {
            result = new File(result, platformSpecificPath(component));
        }
        return result;
    }

    /** Returns the path of file relative to root, '/' separated; the absolute path if file is not below root. */
    public static final String getRelativePath(final File root, final File file) {
        final String rootPath = getCanonicalFile(root).getPath();
        final String filePath = getCanonicalFile(file).getPath();
        if (filePath.equals(rootPath)) return "";
        if (isOrIsDescendantPath(rootPath, filePath)) {
            return platformIndependentPath(removeLeadingAndTrailingSeparators(filePath.substring(rootPath.length())));
        }
        return platformIndependentPath(filePath);
    }

    /** Whether path is parentPath or lies below it (plain string comparison of the paths). */
    public static final boolean isOrIsDescendantPath(final String parentPath, final String path) {
        if (parentPath == null || path == null) return false;
        final String parent = removeTrailingSeparator(platformSpecificPath(parentPath));
        final String child = platformSpecificPath(path);
        return child.equals(parent) || child.startsWith(parent.endsWith(File.separator) ? parent : parent + File.separator);
    }

    public static final boolean isOrIsDescendantForCanonicalFiles(final File parentCanonical, final File fileCanonical) {
        return isOrIsDescendantPath(parentCanonical.getPath(), fileCanonical.getPath());
    }

    public static final boolean isOrIsDescendant(final File parent, final File file) {
        return isOrIsDescendantForCanonicalFiles(getCanonicalFile(parent), getCanonicalFile(file));
    }

    public static final boolean isDescendant(final File parentCanonical, final File file) {
        final File fileCanonical = getCanonicalFile(file);
        return !fileCanonical.equals(parentCanonical) && isOrIsDescendantForCanonicalFiles(parentCanonical, fileCanonical);
    }

    /** Returns the canonical file, or the absolute file where the canonical one cannot be worked out. */
    public static final File getCanonicalFile(final File file) {
        try {
            return file.getCanonicalFile();
        } catch (final IOException e) {
            return file.getAbsoluteFile();
        }
    }

    public static final boolean areSameFiles(final File a, final File b) {
        if (a == null || b == null) return a == b;
        return getCanonicalFile(a).equals(getCanonicalFile(b));
    }

    public static final String getFileDebugString(final File file, final File canonicalFile) {
        if (file == null) return String.valueOf(canonicalFile);
        if (canonicalFile == null || file.getPath().equals(canonicalFile.getPath())) return file.getPath();
        return file.getPath() + " (" + canonicalFile.getPath() + ")";
    }

    // ---- checks ----

    public static final boolean isValidFileForRead(final File file) {
        return file != null && file.isFile() && file.canRead();
    }

    public static final boolean isValidDirectoryForRead(final File file) {
        return file != null && file.isDirectory() && file.canRead();
    }

    public static final boolean isEmptyDirectory(final File dir) {
        final String[] names = dir.list();
        return names != null && names.length == 0;
    }

    /** Makes sure the directory exists (creating it if needed); throws an IOException naming it otherwise. */
    public static final void checkAndCreateDir(final File dir, final String description) throws IOException {
        checkAndCreateDir(dir, description, IOException.class);
    }

    public static final void checkAndCreateDir(final String dirPath, final String description) throws IOException {
        checkAndCreateDir(new File(platformSpecificPath(dirPath)), description);
    }

    public static final <E extends Exception> void checkAndCreateDir(final String dirPath, final String description,
                                                                     final Class<E> exceptionClass) throws E {
        checkAndCreateDir(new File(platformSpecificPath(dirPath)), description, exceptionClass);
    }

    /** Makes sure the directory exists (creating it if needed); throws exceptionClass (made with a message) otherwise. */
    public static final <E extends Exception> void checkAndCreateDir(final File dir, final String description,
                                                                     final Class<E> exceptionClass) throws E {
        final String what = (description == null ? "directory" : description) + " (" + dir + ")";
        String problem = null;
        if (dir.exists()) {
            if (!dir.isDirectory()) problem = "The " + what + " exists but is not a directory.";
        } else if (!dir.mkdirs() && !dir.isDirectory()) {
            problem = "The " + what + " could not be created.";
        }
        if (problem == null && !dir.canWrite()) problem = "The " + what + " is not writable.";
        if (problem != null) throw createException(exceptionClass, problem);
    }

    private static final <E extends Exception> E createException(final Class<E> exceptionClass, final String message) {
        try {
            return exceptionClass.getConstructor(String.class).newInstance(message);
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(message, e);
        }
    }

    // ---- file names ----

    /** Whether the name can be used as a file name (not blank, no separators or control characters, not "." or ".."). */
    public static final boolean isMinimallyValidFileName(final String name) {
        return StringUtils.isNotBlank(name) && !".".equals(name) && !"..".equals(name) &&
               CharMatcher.anyOf("/\\").or(CharMatcher.javaIsoControl()).matchesNoneOf(name) &&
               name.trim().equals(name);
    }

    /** Returns a default file name for the content type, e.g. "file.pdf". */
    public static final String getDefaultValidFileName(final String contentType) {
        return addExtensionForContentType(DEFAULT_FILE_BASE_NAME, contentType);
    }

    private static final String addExtensionForContentType(final String baseName, final String contentType) {
        final String ext = contentType == null ? null : tsi.config.MimeTypeManager.getExtFromMimeType(contentType);
        return StringUtils.isEmpty(ext) ? baseName : baseName + "." + ext;
    }

    /** Returns name made usable as a file name: separators and control characters replaced, blank names defaulted. */
    public static final String getMinimallyValidFileName(final String name, final Supplier<String> defaultBaseName,
                                                         final String contentType) {
        String result = name == null ? null : CharMatcher.anyOf("/\\").or(CharMatcher.javaIsoControl()).replaceFrom(name, '_').trim();
        if (result != null) result = StringUtils.strip(result, ".").trim();
        if (StringUtils.isEmpty(result)) {
            final String base = defaultBaseName == null ? null : defaultBaseName.get();
            return addExtensionForContentType(StringUtils.isEmpty(base) ? DEFAULT_FILE_BASE_NAME : base, contentType);
        }
        if (contentType != null && getExtension(result, null) == null) {
            return addExtensionForContentType(result, contentType);
        }
        return result;
    }

    /**
     * Returns name made valid on every platform: illegal or discouraged characters replaced by '_', Unicode
     * normalized (NFC); with addExtension, an extension matching the content type is added where there is none.
     */
    public static final String getValidNormalizedFileName(final String name, final Supplier<String> defaultBaseName,
                                                          final String contentType, final boolean addExtension) {
        String result = name == null ? null :
            ILLEGAL_OR_DISCOURAGED_FILENAME_CHAR.replaceFrom(java.text.Normalizer.normalize(name, java.text.Normalizer.Form.NFC), '_').trim();
        if (result != null) result = StringUtils.strip(result, ". ");
        if (StringUtils.isEmpty(result)) {
            final String base = defaultBaseName == null ? null : defaultBaseName.get();
            result = StringUtils.isEmpty(base) ? DEFAULT_FILE_BASE_NAME : base;
        }
        if (addExtension && contentType != null && getExtension(result, null) == null) {
            result = addExtensionForContentType(result, contentType);
        }
        return result;
    }

    // ---- filters and listings ----

    /** A filter accepting files with the extension (given with or without the leading dot, case-insensitive). */
    public static final FileFilter getFileFilterByExtension(final String extension) {
        return getFileFilterByExtension(ImmutableSet.of(extension));
    }

    public static final FileFilter getFileFilterByExtension(final Collection<String> extensions) {
        final List<String> exts = new ArrayList<>();
        for (final String e : extensions) exts.add(StringUtils.removeStart(e, ".").toLowerCase(Locale.ROOT));
        return file -> {
            final String ext = getExtension(file.getName(), null);
            return ext != null && file.isFile() && exts.contains(ext.toLowerCase(Locale.ROOT));
        };
    }

    /** A test of file names against a blob pattern ('*' any characters, '?' one character). */
    public static final Predicate<String> createTestFromBlob(final String blob, final boolean caseSensitive) {
        final StringBuilder regex = new StringBuilder();
        for (final char c : blob.toCharArray()) {
            if (c == '*') regex.append(".*");
            else if (c == '?') regex.append('.');
            else regex.append(Pattern.quote(String.valueOf(c)));
        }
        final Pattern pattern = Pattern.compile(regex.toString(),
                                                caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        return name -> name != null && pattern.matcher(name).matches();
    }

    public static final FileFilter getFileNameBlobFilter(final String blob) {
        final Predicate<String> test = createTestFromBlob(blob, File.separatorChar == '/');
        return file -> test.test(file.getName());
    }

    public static final File[] listDirs(final File dir) {
        final File[] dirs = dir.listFiles(File::isDirectory);
        return dirs == null ? new File[0] : dirs;
    }

    public static final File[] findFilesByExtension(final File root, final String extension, final boolean recursive) {
        final List<File> result = new ArrayList<>();
        findFilesByExtension(root, getFileFilterByExtension(extension), recursive, result);
        return result.toArray(new File[result.size()]);
    }

    private static final void findFilesByExtension(final File dir, final FileFilter filter, final boolean recursive,
                                                   final List<File> result) {
        final File[] children = dir.listFiles();
        if (children == null) return;
        for (final File child : children) {
            if (child.isDirectory()) {
                if (recursive) findFilesByExtension(child, filter, true, result);
            } else if (filter.accept(child)) {
                result.add(child);
            }
        }
    }

    // ---- changing files ----

    /** Moves (renames) a file, falling back to copy and delete; a failed fallback throws. */
    public static final boolean move(final File from, final File to) throws IOException {
        if (from.renameTo(to)) return true;
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    /** Deletes the files; returns whether all of them are gone. */
    public static final boolean delete(final File... files) {
        boolean result = true;
        for (final File file : files) {
            if (file != null && file.exists() && !file.delete()) result = false;
        }
        return result;
    }

    /** Deletes a file or directory tree; returns whether it is gone. */
    public static final boolean nuke(final File file) {
        if (file == null || !file.exists()) return true;
        FileUtils.deleteQuietly(file);
        return !file.exists();
    }

    /** Deletes the file (or directory tree), or schedules it for deletion when the JVM exits. */
    public static final DeleteRequestStatus deleteOrDeleteOnExit(final File file) {
        if (!file.exists()) return DeleteRequestStatus.DID_NOT_EXIST;
        if (nuke(file)) return DeleteRequestStatus.DELETED;
        try {
            FileUtils.forceDeleteOnExit(file);
            return DeleteRequestStatus.DELETE_ON_EXIT;
        } catch (final IOException e) {
            return DeleteRequestStatus.FAILED;
        }
    }

    // ---- streams ----

    public static final InputStream getBufferedInputStream(final File file) throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(file));
    }

    public static final OutputStream getBufferedOutputStream(final File file) throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    /** A buffered output stream to the file that reports the file's path when it cannot be written. */
    public static final OutputStream getBufferedTrackedOutputStream(final File file) throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(file) {
            @Override
            public void write(final byte[] b, final int off, final int len) throws IOException {
                try {
                    super.write(b, off, len);
                } catch (final IOException e) {
                    throw new IOException("Could not write to " + file.getPath(), e);
                }
            }
        });
    }

    public static final BufferedReader getBufferedUtf8Reader(final File file) throws FileNotFoundException {
        return new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    public static final BufferedWriter getBufferedUtf8Writer(final File file) throws FileNotFoundException {
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
    }

    public static final PrintWriter getBufferedUtf8PrintWriter(final File file) throws FileNotFoundException {
        return new PrintWriter(getBufferedUtf8Writer(file));
    }

    public static final PrintWriter getBufferedUtf8PrintWriter(final OutputStream out) {
        return new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8)));
    }
}
