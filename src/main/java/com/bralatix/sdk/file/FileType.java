/*
 * Reads a "type" setting that says whether a path must be a directory, a plain file or either, and
 * tests SDK files or java.io.File objects against it. Each constant pairs one predicate per file
 * kind with a message template. The checkQ methods return the test result, while the checkX
 * methods throw an IOException built from the template when the test fails.
 */
package com.bralatix.sdk.file;

import com.bralatix.sdk.props.GetProperty;
import com.tractionsoftware.commons.util.ObjectsUtil;
import com.tractionsoftware.commons.util.function.PredicatesUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.function.Predicate;

public enum FileType {
    DIRECTORY(FileInfo::isDirectory, File::isDirectory, new MessageFormat("The file {0} is a file, not a directory.")),
    FILE(com.bralatix.sdk.File::isFile, File::isFile, new MessageFormat("The file {0} is a directory, not a file.")),
    EITHER(PredicatesUtil.alwaysTrue(), PredicatesUtil.alwaysTrue(), new MessageFormat("{0}"));

    private final Predicate<com.bralatix.sdk.File> fileTest;
    private final Predicate<File> javaFileTest;
    private final MessageFormat errorFormat;

    private FileType(final Predicate<com.bralatix.sdk.File> fileTest, final Predicate<File> javaFileTest)
    {
        this(fileTest, javaFileTest, null);
    }

    private FileType(final Predicate<com.bralatix.sdk.File> fileTest, final Predicate<File> javaFileTest, final MessageFormat errorFormat)
    {
        this.fileTest = fileTest;
        this.javaFileTest = javaFileTest;
        this.errorFormat = errorFormat;
    }

    /**
     * Looks up the "type" property and maps it to a constant, passing EITHER as the fallback
     * value.
     */
    public final static FileType get(GetProperty config)
    {
        return ObjectsUtil.enumFromString(FileType.class, config.getProperty("type"), EITHER);
    }

    public final boolean checkQ(final com.bralatix.sdk.File file)
    {
        return fileTest.test(file);
    }

    public final void checkX(final com.bralatix.sdk.File file) throws IOException
    {
        if (!fileTest.test(file)) {
            throw new IOException(errorMessage(file));
        }
    }

    public final boolean checkQ(final File file)
    {
        return javaFileTest.test(file);
    }

    public final void checkX(final File file) throws IOException
    {
        if (!javaFileTest.test(file)) {
            throw new IOException(errorMessage(file));
        }
    }

    public final FileFilter asFileFilter()
    {
        // The method reference resolves to the java.io.File overload of checkQ, since
        // FileFilter.accept takes a java.io.File.
        return this::checkQ;
    }

    private final String errorMessage(final Object file)
    {
        // Fills the single {0} slot with the file's string form, with "?" as the fallback text.
        // For DIRECTORY and FILE this names the path that had the wrong kind.
        return errorFormat.format(new String[]
        {
            ObjectsUtil.safeToString(file, "?"),
        });
    }
}
