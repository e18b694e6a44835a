/*
 * Describes a journal whose files all sit under one directory, given as a path string at
 * construction. The supplied string is kept as given and also turned into a File after
 * platform-specific conversion. getPath resolves that File to its canonical form, and the
 * location, database URL root and auxiliary Derby JDBC path are all derived from it. Loading, lock
 * state, byte size, directory checks and the file factory come from the subclass, and the property
 * view reads them on demand.
 */
package tsi.admin;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.NumberFormats;
import com.bralatix.sdk.util.TestResultHandler;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.JournalInfo;
import core.traction.sdk.db.JournalAuxiliaryJdbcParameters;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.config.JournalConfig;
import tsi.file.TsiDbFileFactory;

/**
 * This class defines a concrete extension of {@link JournalInfo} where all
 * files related to the journal live in the same directory.
 *
 * @param <J> The recursive/self-referencing type variable passed to JournalInfo.
 */
public
abstract class AbstractSingleFolderJournalInfo
        <J extends JournalInfo<J>>
        extends JournalInfo<J> {
    /**
     * Path exactly as passed in; the supplied-path property, fallback description and default
     * drafts directory are built from this string, not from the canonical path.
     */
    protected final   String      suppliedPath;
    /**
     * Built once from suppliedPath after platform-specific conversion; containment checks, the
     * name and subdirectories resolve against it.
     */
    protected final   File        suppliedDirectory;

    protected
    AbstractSingleFolderJournalInfo(final JournalConfig<J> config,
                                    final Mode             mode,
                                    final String           suppliedPath) {
        super(config, mode);
        this.suppliedPath      = suppliedPath;
        this.suppliedDirectory = new File(JavaFileUtil.platformSpecificPath(suppliedPath));
    }

    /**
     * Ensure required directories exist.
     * @param createIfMissing Whether to create missing required directories.
     */
    public abstract void ensureDirectoriesExist(boolean createIfMissing)
            throws CannotInitializeException;

    /**
     * The test result handler is unused, so any IOException from the subclass's loadJournalInfo
     * reaches the caller unchanged.
     */
    @Override
    protected final void load_(final TestResultHandler ignore)
            throws IOException {
        loadJournalInfo();
    }

    /**
     * Loads the journal's information.
     * @throws IOException In the event that it cannot be read.
     */
    public abstract void loadJournalInfo() throws IOException;

    /**
     * A synonym for {@link AbstractSingleFolderJournalInfo#getPath()}.
     * @see JournalInfo#getLocation()
     */
    @Override
    public final String getLocation() {
        return getPath();
    }

    @Override
    public final JournalAuxiliaryJdbcParameters createDefaultExtensionsInstance(
            final JournalAuxiliaryJdbcParameters.Creator creator) {
        // The default auxiliary parameters point a local Derby database at the javadb subdirectory
        // of the canonical journal path.
        return creator.create(JdbcUtil.JDBC_TYPE_DERBY_LOCAL, new Object[]{getAuxiliaryJdbcUrlPath()});
    }

    /**
     * @return the path of the <code>javadb</code> directory under our journal
     *         directory as a properly escaped "JDBC URL path".
     * @see JavaFileUtil#getDescendantPathSpec
     * @see UrlUtil#directoryPathToUrlPath
     */
    public final String getAuxiliaryJdbcUrlPath() {
        // The javadb descendant of getPath is escaped so it can be placed inside a JDBC URL; since
        // getPath is recomputed, so is this.
        return UrlUtil.directoryPathToUrlPath(JavaFileUtil.getDescendantPathSpec(
                getPath(),
                "javadb"));
    }

    @Override
    protected final String getDbUrlRoot() {
        return getPath();
    }

    public final String getSuppliedPath() {
        return suppliedPath;
    }

    protected final String getName() {
        return suppliedDirectory.getName();
    }

    @Override
    protected final String getFallbackDescriptionString() {
        return JavaFileUtil.stripPath(getSuppliedPath());
    }

    /**
     * Canonical resolution runs on every call and is not cached; if it throws IOException, the
     * error is logged under the journal config's name and the raw supplied path is returned
     * instead.
     */
    public final String getPath() {
        String path;
        try {
            path = suppliedDirectory.getCanonicalPath();
        } catch(final IOException e) {
            Debug.logError(
                    e,
                    getJournalConfig()
                            .getName() +
                            " getPath");
            path = suppliedPath;
        }
        return path;
    }

    public final File getDirectory() {
        return suppliedDirectory;
    }

    @Override
    public final boolean containsFile(final File file) {
        // Compares against suppliedDirectory as built, not against its canonical form.
        return JavaFileUtil.isOrIsDescendant(suppliedDirectory, file);
    }

    @Override
    public GetProperty getProperties() {
        return new DefaultJournalInfoGetProperty() {
            @Override
            public
            final String[] getPropertyNames() {
                // The six journal-specific names follow the inherited ones, and getProperty below
                // answers each of them.
                return ArrayUtils.addAll(
                        super.getPropertyNames(),
                        "path",
                        "suppliedpath",
                        "locked",
                        "byte_size",
                        "size_formatted",
                        "byte_size_formatted");
            }

            @Override
            public
            final String getProperty(final String name) {
                String value;

                // A null name becomes the empty string, matches no case and falls to the default
                // branch, which passes the original name, null included, to the inherited lookup.
                switch(StringUtils.defaultString(name)) {
                case "path":
                    value = getPath();
                    break;

                case "suppliedpath":
                    value = getSuppliedPath();
                    break;

                case "locked":
                    value = NativeTypeConversion.booleanToString(isLocked());
                    break;

                case "byte_size":
                    // Each of the three size properties calls getJournalByteSize afresh, so the
                    // size is recomputed on every lookup.
                    value = NativeTypeConversion.longToString(getJournalByteSize());
                    break;

                case "size_formatted":
                    value = NumberFormats.getFormattedByteSize(getJournalByteSize());
                    break;

                case "byte_size_formatted":
                    value = NumberFormats.getFormattedWholeNumber(getJournalByteSize());
                    break;

                default:
                    value = super.getProperty(name);
                    break;
                }

                return value;
            }
        };
    }

    /**
     * @return true if the journal is locked
     */
    public abstract boolean isLocked();

    public final File getDefaultDraftDirectory() {
        // Built textually from suppliedPath: with / as separator, both /data/j and /data/j/ give
        // /data/j/drafts before platform conversion, whereas getDraftsDirectory resolves drafts
        // against suppliedDirectory.
        final StringBuilder sb = new StringBuilder(suppliedPath);

        if(!suppliedPath.endsWith(File.separator)) {
            sb.append(File.separator);
        }

        sb.append("drafts");

        return new File(JavaFileUtil.platformSpecificPath(sb.toString()));
    }

    protected final File getSubDirectory(final String name) {
        return new File(suppliedDirectory, name);
    }

    protected final String getSuppliedPathWithTrailingFileSeparator() {
        // Adds the separator only when missing, so /data/j becomes /data/j/ and /data/j/ is
        // returned unchanged.
        return suppliedPath.endsWith(File.separator) ? suppliedPath :
                        suppliedPath + File.separator;
    }

    protected final File getDraftsDirectory() {
        return getSubDirectory("drafts");
    }

    @Override
    public abstract TsiDbFileFactory<? extends
            AbstractSingleFolderJournalInfo<J>> files();

    /**
     * @return the number of bytes stored in this journal.
     */
    public abstract long getJournalByteSize();
}
