/*
 * Describes a journal kept in one folder, holding both the path string as supplied and a File
 * built from its platform-specific form. Location, database URL root and description all come from
 * that path, and the auxiliary JDBC parameters point at a "javadb" subfolder of it. Loading goes
 * through the final load_ to the subclass's loadJournalInfo. Subclasses supply directory creation,
 * the lock state, the byte size and the file factory, which the property view here reads on every
 * lookup.
 */
package tsi.admin;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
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
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.config.JournalConfig;
import tsi.file.TsiDbFileFactory;

public abstract class AbstractSingleFolderJournalInfo<J extends JournalInfo<J>>
        extends JournalInfo<J> {
    /**
     * @param suppliedPath - Path to the journal folder
     */
    protected AbstractSingleFolderJournalInfo(JournalConfig<J> config,
            Mode journalMode,
            String        suppliedPath) {
        super(config, journalMode);
        this.suppliedPath      = suppliedPath;
        // The raw string is kept alongside the File: getDefaultDraftDirectory and
        // getSuppliedPathWithTrailingFileSeparator work on the string, while getSubDirectory,
        // getName and containsFile work on the File.
        this.suppliedDirectory = new File(JavaFileUtil.platformSpecificPath(suppliedPath));
    }

   /**
     * Creates the directories required by this journal.
     *
     * @throws CannotInitializeException
     */
    public abstract void ensureDirectoriesExist(boolean failFast)
            throws CannotInitializeException;

    @Override
    protected final void load_(TestResultHandler ignore)
            throws IOException {
        // The result handler is dropped, so loading reduces to the subclass's loadJournalInfo and
        // any IOException it throws passes straight to the caller.
        loadJournalInfo();
    }
    public abstract void loadJournalInfo()
            throws IOException;

    @Override
    public final String     getLocation()      { return getPath();         }
    @Override
    public final JournalAuxiliaryJdbcParameters createDefaultExtensionsInstance(
            JournalAuxiliaryJdbcParameters.Creator creator) {
        // The creator gets a one-element argument array holding the URL path of the journal's
        // javadb folder, paired with the JDBC_TYPE_DERBY_LOCAL type.
        return creator.create(JdbcUtil.JDBC_TYPE_DERBY_LOCAL, new Object[] { getAuxiliaryJdbcUrlPath() });
    }
    public final String getAuxiliaryJdbcUrlPath() {
        // For a canonical path of /data/j1 the descendant is /data/j1/javadb, which is then
        // converted to URL path form.
        return UrlUtil.directoryPathToUrlPath(JavaFileUtil.getDescendantPathSpec(getPath(), "javadb"));
    }
    @Override
    protected final String getDbUrlRoot() {
        return getPath();
    }
    public final String getSuppliedPath()      { return suppliedPath;            }
    protected final String getName()           { return suppliedDirectory.getName(); }
    @Override
    protected final String getFallbackDescriptionString() {
        return JavaFileUtil.stripPath(getSuppliedPath());
    }
    public final String getPath() {
        try{
            // The canonical form is what getLocation, getDbUrlRoot and the auxiliary URL all
            // share. If resolving fails, the error is logged under the config name and the raw
            // supplied path is returned instead, so callers still get a string.
            return suppliedDirectory.getCanonicalPath();
        } catch(IOException ioex){
            Debug.logError(ioex, getJournalConfig().getName() + " getPath");
            return suppliedPath;
        }
    }

    public final File getDirectory() { return suppliedDirectory; }

    @Override
    public final boolean containsFile(File file) {
      return JavaFileUtil.isOrIsDescendant(suppliedDirectory, file);
    }

    @Override
    public GetProperty getProperties() {
        return new DefaultJournalInfoGetProperty() {
            @Override
            public final Set<String> getPropertyNames() {
                // The parent's property names are joined with the six names answered in
                // getProperty below; the size-related entries call getJournalByteSize on each
                // lookup.
                return Sets.union(super.getPropertyNames(),
                        ImmutableSet.of("path",
                        "suppliedpath",
                        "locked",
                        "byte_size",
                        "size_formatted",
                        "byte_size_formatted"
                        ));
            }
            @Override
            public final String getProperty(String propertyName) {
                String result;
                // A null name becomes "", which matches no case, so it falls to the default branch
                // and the parent sees the original null.
                switch(StringUtils.defaultString(propertyName)) {
                    case "path":             result = AbstractSingleFolderJournalInfo.this.getPath();         break;
                    case "suppliedpath":     result = AbstractSingleFolderJournalInfo.this.getSuppliedPath(); break;
                    case "locked":           result = NativeTypeConversion.booleanToString(AbstractSingleFolderJournalInfo.this.isLocked());                    break;
                    case "byte_size":        result = NativeTypeConversion.longToString(AbstractSingleFolderJournalInfo.this.getJournalByteSize());             break;
                    // Both this entry and byte_size_formatted format the same byte count: this one
                    // as a byte size, the next one as a whole number.
                    case "size_formatted":   result = NumberFormats.getFormattedByteSize(AbstractSingleFolderJournalInfo.this.getJournalByteSize());            break;
                    case "byte_size_formatted": result = NumberFormats.getFormattedWholeNumber(AbstractSingleFolderJournalInfo.this.getJournalByteSize());           break;
                    default:                 result = super.getProperty(propertyName);   break;
                }
                return result;
            }
        };
    }
    public abstract boolean isLocked();

    public final File getDefaultDraftDirectory() {
        // For "/data/j1" this builds "/data/j1/drafts". For "/data/j1/" the separator is not
        // doubled, giving the same result.
        StringBuilder draftsPath = new StringBuilder(suppliedPath);
        if(!suppliedPath.endsWith(File.separator)) {
            draftsPath.append(File.separator);
        }
        draftsPath.append("drafts");
        return new File(JavaFileUtil.platformSpecificPath(draftsPath.toString()));
    }

    protected final File getSubDirectory(String subDirectoryName) {
        return new File(suppliedDirectory, subDirectoryName);
    }
    protected final String getSuppliedPathWithTrailingFileSeparator() {
        if(suppliedPath.endsWith(File.separator)) {
            return suppliedPath;
        } else {
            return suppliedPath + File.separator;
        }
    }

    /**
     * Resolves "drafts" against the File, whereas getDefaultDraftDirectory builds the same
     * subfolder name from the raw supplied string.
     */
    protected final File getDraftsDirectory() {
        return getSubDirectory("drafts");
    }

    @Override
    public abstract TsiDbFileFactory<? extends AbstractSingleFolderJournalInfo<J>> files();

    public abstract long  getJournalByteSize();


    protected final   String     suppliedPath;
    protected final   File       suppliedDirectory;
}
