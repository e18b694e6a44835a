/*
 * Binds a journal kept as a directory on the local file system to the shared journal machinery in
 * its base class. Static helpers check whether a configured directory exists and build instances
 * in a given mode. One of them also fills in creation details for a brand-new journal from the
 * server's license info. Instances open file-backed drivers on the journal path, hand index backup
 * to a meta-files backup, create the first user's data and report on open file descriptors. A
 * migration step renames each user's draft folders and properties file from the user's name to the
 * numeric id, logging each move to the debug stream.
 */
package tsi.admin;

import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.record.JournalCreationRecord;
import core.traction.journal.record.NewUserRecord;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import tsi.atom.TsiDbUser;
import tsi.atom.data.TsiDbFileUserData;
import tsi.config.AbstractTsiDbJournalConfig;
import tsi.config.TsiDbFileJournalConfig;
import tsi.journal.dbdriver;
import tsi.journal.dbfile;
import tsi.tsiDb;

public final class TsiDbFileJournalInfo extends TsiDbJournalInfo {

    /**
     * Determine whether it appears that a journal whose configuration object was
     * supplied actually exists in the file system.
     *
     * @see TsiDbJournalInfo#getPathFromConfig(tsi.config.AbstractTsiDbJournalConfig)
     * @param config the journal's configuration
     * @return true if the configured path exists and is a directory
     */
    public static final boolean journalApparentlyExists( final AbstractTsiDbJournalConfig config ) {
        // getPathFromConfig gives null when the configuration has no "path" entry, so such a
        // journal is reported as absent.
        final String path = getPathFromConfig( config );
        if ( null == path ) {
            return false;
        }
        else {
            final File dir = new File( path );
            // Existence alone is not enough: a regular file at the configured path yields false,
            // just like a missing path.
            if ( dir.exists() && dir.isDirectory() ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used to create a TsiDbFileJournalInfo from a given config.
     * <p>
     * The constructor is private, so instances are created through this method.
     */
    public static final TsiDbFileJournalInfo createInstance( final TsiDbFileJournalConfig config, final JournalInfo.Mode mode ) {
        // The path is resolved from the config once, here, and handed to the base class as the
        // supplied path.
        return new TsiDbFileJournalInfo( config, mode, getPathFromConfig(config) );
    }

    /**
     * Builds a CREATION-mode instance and stamps it with the license ID and owner master key of
     * the server license, the display name, two fixed version strings, the current time and the
     * first user's name, so getCreationDetails on it returns instead of throwing.
     */
    public static final TsiDbFileJournalInfo newJournalForCreation( final TsiDbFileJournalConfig config, final String displayName, final String firstUserName ) {
        final TsiDbFileJournalInfo ji = createInstance( config, JournalInfo.Mode.CREATION );

        final CLicenseInfo ci = ServerAdmin.getLicenseInfo();
        ji.setCreationDetailsForNewJournal(
                        ci.getLicenseID(), ci.getOwnerMasterKey(),
                        displayName,
                        "1.1", "7.1",
                        new Date(),
                        firstUserName );
        return ji;
    }

    private TsiDbFileJournalInfo( final AbstractTsiDbJournalConfig config, final JournalInfo.Mode mode, final String suppliedPath ) {
        super( config, mode, suppliedPath );
    }


    @Override
    public final String getUnlicensedFeatureMessage( final CLicenseInfo licenseInfo ) {
        // Always null: no message is produced for file journals, whatever license is passed.
        return null;
    }

    @Override
    public final dbdriver createIODriver() throws IOException {
        // Each call opens a new driver on the journal directory, and the caller must close it, as
        // isDirty in the base class does with try-with-resources.
        return new dbfile( getPath() );
    }

    @Override
    public final IndicesBackup getIndicesBackup() {
        return new MetaFilesBackup( this );
    }

    /**
     * Renames each user's draft directories and properties file from the user's
     * name to the user's id.
     *
     * @return true if everything worked or if there were no files to migrate
     */
    public final boolean migrateUserFilesToUseIDs() {
        final File dbdir = getDirectory();
        boolean ret = true;

        // The trailing separator lets the relative folder and file names below be appended
        // directly.
        final String dbpath = dbdir.getPath() + File.separator;

        Debug.err.println( "" );
        Debug.err.println( "Migrating user files to use userids..." );
        Debug.err.println( "" );
        final long start = System.currentTimeMillis();
        // atoms() is null outside USE mode, so this loop needs a journal opened for use.
        for ( TsiDbUser u : atoms().getUsers() ) {
            String name = u.getName();
            // Example for user "ann" with id 7: drafts/ann becomes drafts/7, then drafts/7/ann
            // becomes drafts/7/7, then users/ann.prop becomes users/7.prop. The second rename
            // finds its source only after the first has run. Because of ret &=, one failure keeps
            // the result false while the other users are still processed.
            int id = u.getId();
            // drafts
            ret &= rename( dbpath + "drafts" + File.separator + name, dbpath + "drafts" + File.separator + id );
            // the user-named folder inside the (already renamed) drafts folder
            ret &= rename( dbpath + "drafts" + File.separator + id  + File.separator + name, dbpath + "drafts" + File.separator + id  + File.separator + id );
            // users
            ret &= rename( dbpath + "users" + File.separator + name + ".prop", dbpath + "users" + File.separator + id + ".prop" );
        }
        Debug.err.println(  );
        // Elapsed milliseconds divided by 1000 as a double, e.g. 1500 ms prints "Done 1.5s.".
        Debug.err.println( "Done " + ((double)(System.currentTimeMillis() - start)/1000) + "s." );
        Debug.err.println(  );

        // True only when every rename either moved its entry or found its source absent.
        return ret;
    }


    /**
     * A missing source counts as success, so on a second run the entries that were already moved
     * do not turn the result false.
     */
    private static final boolean rename( final String from, final String to ) {
        final File f = new File( from );
        final File t = new File( to );

        if ( f.exists() ) {
            try {
                boolean result = JavaFileUtil.move( f, t );
                Debug.err.println( " * " + from );
                // A false result from move is marked "[error]" in the log and returned, without an
                // exception.
                Debug.err.println( " > " + to + (result ? "" : "  [error]") );
                return result;
            }
            catch ( IOException | SecurityException e ) {
                // IO and security failures are logged and turned into false rather than thrown, so
                // the migration loop carries on with the other entries.
                Debug.logSevere( e, "Failed to rename " + f + " => " + t );
                return false;
            }
        }
        else {
            Debug.err.println( " - (" + f + " not present)" );
            return true;
        }
    }


    @Override
    public final void debugLogOnExit() {
        // The descriptor bookkeeping is held statically by the dbfile class, not by this instance.
        dbfile.debugJournalLogOpenFds();
    }

    @Override
    public final int getOpenJournalDbDrivers() {
        return dbfile.getOpenJournalDriverFdCount();
    }

    @Override
    public final void createFirstUser( final JournalCreationRecord record, final AdminRecord rec ) throws IOException {
        final NewUserRecord firstUser = record.firstNamedUser;

        // The user's data is created for this journal from the id and name of the record's first
        // named user, and the changes are collected into rec.
        TsiDbFileUserData.createInstanceForNewJournal( firstUser.newUser.id, firstUser.newUser.name, this ).applyChanges( firstUser, rec );
    }

    @Override
    public final long getJournalByteSize() {
        try {
            // The path is built by the static tsiDb.iodriver rather than from this instance's own
            // directory.
            final File journalFile = new File( tsiDb.iodriver.construct_dbpath("Journal", ".db") );
            // File.length returns 0 for a missing file, so a missing file and a failure to build
            // the path both give 0.
            return journalFile.length();
        }
        catch ( IOException | SecurityException e ) {
            return 0L;
        }
    }

}
