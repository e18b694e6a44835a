package core.traction.db.admin;

import core.traction.db.DbEngine;
import core.traction.db.manager.RepositoryManager;
import core.traction.journal.record.log.RecordLog;
import core.traction.journal.record.log.RecordLogJarReader;
import core.traction.journal.record.log.RecordLogProcessor;

import java.io.IOException;

/**
 * Replays a record log into the database, then reloads user principals and effective permissions.
 */
public class DbRecordImporter extends RecordLogProcessor {
    
    private final boolean forFinishImport;
    
    /**
     * Factory method that creates and initializes a new instance of this class
     * by reading records to process from a jar file with the given file path.
     * @param jarFilePath the path to the jar file to read records from
     * @param forFinishImport if finalization steps need to be executed
     * @return the new instance
     * @throws IOException for errors reading the file
     */
    public static final DbRecordImporter createInstance( String jarFilePath, boolean forFinishImport )
        throws IOException
    {
        return new DbRecordImporter(RecordLogJarReader.createInstance(jarFilePath), forFinishImport);
    }
    
    private DbRecordImporter( RecordLogJarReader reader, boolean forFinishImport )
    {
        super(reader);
        this.forFinishImport = forFinishImport;
    }

    public DbRecordImporter( RecordLog recordSource ) {
        super(recordSource);
        this.forFinishImport = false;
    }

    @Override
    protected final void onBeforeProcess()
    {
        // ACL and group sync listeners are registered only for a finishing import.
        if (forFinishImport) {
            DbEngine.getCurrentDbJournalInfo().admin().getAclManager().addAclAndGroupChangeEventListeners();
        }
    }

    /**
     * Runs after all records are processed, so principals and permissions reflect the imported
     * data.
     */
    @Override
    protected final void onProcessComplete() {
        RepositoryManager repmgr = DbEngine.getRepositoryTransactionManager();
        repmgr.getUserManager().refreshUserPrincipals();
        repmgr.getUserManager().refreshEffectivePermissions();
    }
}
