package com.bralatix.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Zip, jar and gzip helpers. */
public class CompressionUtil {

    private static final String ZIP_EXTENSION = ".zip";

    /** Names the zip entry of a file. */
    @FunctionalInterface
    public interface ZipEntryNameProvider {
        String getEntryName(File file);
    }

    /** Names entries by their path relative to root, '/' separated. */
    public static final ZipEntryNameProvider getRelativePathZipEntryNamer(final File root) {
        return file -> JavaFileUtil.getRelativePath(root, file);
    }

    public static final ZipInputStream getZipInputStream(final File zipFile) throws IOException {
        return new ZipInputStream(JavaFileUtil.getBufferedInputStream(zipFile));
    }

    public static final ZipOutputStream getZipOutputStream(final File zipFile) throws IOException {
        return new ZipOutputStream(JavaFileUtil.getBufferedOutputStream(zipFile));
    }

    public static final JarOutputStream getJarOutputStream(final File jarFile, final Manifest manifest) throws IOException {
        return manifest == null ? new JarOutputStream(JavaFileUtil.getBufferedOutputStream(jarFile))
                                : new JarOutputStream(JavaFileUtil.getBufferedOutputStream(jarFile), manifest);
    }

    private static final void addEntries(final File[] files, final ZipOutputStream out, final ZipEntryNameProvider namer) throws IOException {
        for (final File file : files) {
            if (file == null || !file.isFile()) continue;
            final ZipEntry entry = new ZipEntry(namer.getEntryName(file));
            entry.setTime(file.lastModified());
            out.putNextEntry(entry);
            try (InputStream in = JavaFileUtil.getBufferedInputStream(file)) {
                in.transferTo(out);
            }
            out.closeEntry();
        }
    }

    /** Writes the files into a new zip file, naming the entries with namer. */
    public static final void zip(final File[] files, final File zipFile, final ZipEntryNameProvider namer) throws IOException {
        try (ZipOutputStream out = getZipOutputStream(zipFile)) {
            addEntries(files, out, namer);
        }
    }

    /** Adds the files to the zip stream (which the caller closes), naming the entries with namer. */
    public static final void zip(final File[] files, final ZipOutputStream out, final ZipEntryNameProvider namer) throws IOException {
        addEntries(files, out, namer);
    }

    /** Adds the files to the jar stream (which the caller closes), naming the entries with namer. */
    public static final void jar(final File[] files, final JarOutputStream out, final ZipEntryNameProvider namer) throws IOException {
        addEntries(files, out, namer);
    }

    /** Extracts the zip file into the directory; entries that would land outside it are refused. */
    public static final void unzip(final File zipFile, final File dir) throws IOException {
        final File root = JavaFileUtil.getCanonicalFile(dir);
        try (ZipInputStream in = getZipInputStream(zipFile)) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                final File target = JavaFileUtil.getCanonicalFile(new File(root, entry.getName()));
                if (!JavaFileUtil.isOrIsDescendantForCanonicalFiles(root, target)) {
                    throw new IOException("The zip entry " + entry.getName() + " lies outside " + root);
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = JavaFileUtil.getBufferedOutputStream(target)) {
                    in.transferTo(out);
                }
                if (entry.getTime() > 0) target.setLastModified(entry.getTime());
            }
        }
    }

    /** Replaces the file by FILE.zip holding it; returns the zip file. */
    public static final File compress(final File file) {
        final File zipFile = new File(file.getPath() + ZIP_EXTENSION);
        try {
            zip(new File[] { file }, zipFile, File::getName);
        } catch (final IOException e) {
            zipFile.delete();
            throw new UncheckedIOException("Could not compress " + file, e);
        }
        JavaFileUtil.deleteOrDeleteOnExit(file);
        return zipFile;
    }

    /** Replaces FILE.zip by the file it holds (extracted beside it); returns the extracted file. */
    public static final File decompress(final File zipFile) {
        final String path = zipFile.getPath();
        final File file = new File(path.endsWith(ZIP_EXTENSION) ? path.substring(0, path.length() - ZIP_EXTENSION.length()) : path + ".unzipped");
        try (ZipInputStream in = getZipInputStream(zipFile)) {
            final ZipEntry entry = in.getNextEntry();
            if (entry == null) throw new IOException("The zip file " + zipFile + " is empty");
            try (OutputStream out = JavaFileUtil.getBufferedOutputStream(file)) {
                in.transferTo(out);
            }
            if (entry.getTime() > 0) file.setLastModified(entry.getTime());
        } catch (final IOException e) {
            file.delete();
            throw new UncheckedIOException("Could not decompress " + zipFile, e);
        }
        JavaFileUtil.deleteOrDeleteOnExit(zipFile);
        return file;
    }

    public static final byte[] gzipBytes(final byte[] bytes) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, bytes.length / 2));
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(bytes);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
