/*
 * Stores each user's private drafts in a database by running named SDL templates, turning draft
 * records into row maps for saving and reading row maps back into records. Every normal operation
 * goes through doSdlEvalForNormalService, which first waits on a shared latch. The latch is
 * released once schema installation has been checked, or when an init callback fires. Instances
 * differ only in the user they act for. Static helpers convert records to rows and back, and small
 * callback classes collect the rows a template yields into a single record, a list, a per-type map
 * or a set of file paths.
 */
package tsi.draft;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.draft.PrivateDraftManager;
import core.traction.journal.draft.PrivateDraftUtil;
import core.traction.journal.record.PrivateDraftRecord;
import core.traction.journal.record.UserField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import tsi.atom.TsiDbUser;

public final class SqlDbPrivateDraftManager implements PrivateDraftManager {
    
    /**
     * Guards schema checks and installs. installIfNecessary synchronizes on it, and the getter
     * exposes it so other schema-changing code can share the same monitor.
     */
    private static final Object SCHEMA_MANIPULATION_LOCK_OBJECT = new Object();
    
    /**
     * Starts at one, so the first countDown from any of install, onInitSuccess or onInitFailure
     * releases every waiting service call for the rest of the process. Later countDown calls leave
     * it at zero.
     */
    private static final CountDownLatch ready = new CountDownLatch( 1 );
    
    /**
     * Keys of the draft row maps, used both when building rows to save and when reading rows
     * returned by loadDrafts.
     */
    private static final String TSI_PRIVATE_DRAFT_COLUMN_NAME_DRAFTID = "DRAFTID";
    private static final String TSI_PRIVATE_DRAFT_COLUMN_NAME_USERID = "USERID";
    private static final String TSI_PRIVATE_DRAFT_COLUMN_NAME_DATE = "DATE";
    private static final String TSI_PRIVATE_DRAFT_COLUMN_NAME_TITLE = "TITLE";
    private static final String TSI_PRIVATE_DRAFT_COLUMN_NAME_TYPE = "TYPE";
    private static final String TSI_PRIVATE_DRAFT_COLUMN_NAME_SUBTYPE = "SUBTYPE";
    private static final String TSI_PRIVATE_DRAFT_COLUMN_NAME_AUTOSAVE = "AUTOSAVE";
    private static final String TSI_PRIVATE_DRAFT_COLUMN_NAME_FORMSTATE = "FORMSTATE";
    
    /**
     * Keys of each temp-file entry in a draft row's "files" list and of rows yielded by
     * getDraftFiles.
     */
    private static final String TSI_PRIVATE_DRAFT_TEMP_FILE_COLUMN_NAME_FILEID = "FILEID";
    private static final String TSI_PRIVATE_DRAFT_TEMP_FILE_COLUMN_NAME_FILENAME = "FILENAME";
    
    /**
     * Column read from getSchemaVersion rows.
     */
    private static final String TSI_PRIVATE_DRAFT_VERSION_COLUMN_NAME_VERSION = "VERSION";
    
    /**
     * Each spec names one function in the drafts SDL resource, selected after the '#'.
     */
    private static final String SDL_TEMPLATE_SPEC_loadDrafts =
        "com.bralatix.sdl.draft.drafts#loadDrafts";
    
    private static final String SDL_TEMPLATE_SPEC_saveDrafts =
        "com.bralatix.sdl.draft.drafts#saveDrafts";
    
    private static final String SDL_TEMPLATE_SPEC_deleteDrafts =
        "com.bralatix.sdl.draft.drafts#deleteDrafts";
    
    private static final String SDL_TEMPLATE_SPEC_deleteAllDrafts =
        "com.bralatix.sdl.draft.drafts#deleteAllDrafts";
    
    private static final String SDL_TEMPLATE_SPEC_deleteDraftsOlderThan =
        "com.bralatix.sdl.draft.drafts#deleteDraftsOlderThan";
    
    private static final String SDL_TEMPLATE_SPEC_getDraftFiles =
        "com.bralatix.sdl.draft.drafts#getDraftFiles";
    
    private static final String SDL_TEMPLATE_SPEC_getSchemaVersion =
        "com.bralatix.sdl.draft.drafts#getSchemaVersion";
    
    private static final String SDL_TEMPLATE_SPEC_install =
        "com.bralatix.sdl.draft.drafts#install";
    
    /**
     * Passed as the current user to every normal evaluation and to the row callbacks, so an
     * instance only works on this user's drafts.
     */
    private final TsiDbUser user;
    
    private SqlDbPrivateDraftManager( TsiDbUser user ) {
        super();
        this.user = user;
    }
    
    /**
     * Returns a new object on every call, not a cached one.
     */
    public static final SqlDbPrivateDraftManager getInstance( TsiDbUser user ) {
        return new SqlDbPrivateDraftManager( user );
    }
    
    public static final Object getSchemaManipulationLockObject() {
        return SCHEMA_MANIPULATION_LOCK_OBJECT;
    }
    
    /**
     * Holding the lock means two concurrent callers cannot both see version 0 and both run the
     * install template.
     */
    public static final boolean installIfNecessary( Context context ) {
        
        synchronized ( getSchemaManipulationLockObject() ) {
            return doInstallIfNecessary( context );
        }
    }
    
    /**
     * Both outcomes release the latch, so service calls waiting in doSdlEvalForNormalService go
     * ahead whether or not init succeeded.
     */
    public static final void onInitSuccess() {
        ready.countDown();
    }
    
    public static final void onInitFailure() {
        ready.countDown();
    }
    
    /**
     * Builds the map handed to the saveDrafts template as one entry of "draftRows". Values are
     * strings, apart from the nested "files" list. USERID and AUTOSAVE are stringified, and DATE
     * uses the JDBC timestamp format.
     */
    public static final Map<String, Object> getRowFromPrivateDraftRecord( PrivateDraftRecord draft, User user ) {
        final Map<String, Object> rowData = new HashMap<String, Object>();
        
        String displayTitle = draft.getDisplayTitle();
        
        // A null title is stored as an empty string. A longer title is cut to its first 400
        // characters, so a 450-character title keeps characters 0 to 399.
        if ( displayTitle == null ) displayTitle = "";
        else if ( displayTitle.length() > 400 ) {
            displayTitle = displayTitle.substring( 0, 400 );
        }
        
        rowData.put( TSI_PRIVATE_DRAFT_COLUMN_NAME_DRAFTID, draft.getId() );
        rowData.put( TSI_PRIVATE_DRAFT_COLUMN_NAME_USERID, String.valueOf( user.getId() ) );
        rowData.put( TSI_PRIVATE_DRAFT_COLUMN_NAME_DATE, JdbcUtil.getTimeStampDateFormat().format( draft.getLastModified() ) );
        rowData.put( TSI_PRIVATE_DRAFT_COLUMN_NAME_TITLE, displayTitle );
        rowData.put( TSI_PRIVATE_DRAFT_COLUMN_NAME_TYPE, draft.getMainType() );
        rowData.put( TSI_PRIVATE_DRAFT_COLUMN_NAME_SUBTYPE, draft.getSubType() );
        rowData.put( TSI_PRIVATE_DRAFT_COLUMN_NAME_AUTOSAVE, String.valueOf( draft.autoSave ) );
        rowData.put( TSI_PRIVATE_DRAFT_COLUMN_NAME_FORMSTATE,
            SerializableFormState.newInstance( draft ).getSerialization() );
        
        // Always present, even when the draft has no temp files, so the template can iterate it
        // without a null check.
        final List<Map<String, String>> tempFiles = new ArrayList<Map<String, String>>();
        rowData.put( "files", tempFiles );
        
        if ( draft.associatedTempFiles != null ) {
            for ( String tempName : draft.associatedTempFiles ) {
                Map<String, String> file = new HashMap<String, String>();
                tempFiles.add( file );
                
                // Each file entry gets a freshly generated id, so saving the same draft twice
                // produces new file ids each time.
                file.put( TSI_PRIVATE_DRAFT_TEMP_FILE_COLUMN_NAME_FILEID, JdbcUtil.newIdString() );
                file.put( TSI_PRIVATE_DRAFT_TEMP_FILE_COLUMN_NAME_FILENAME, tempName );
            }
        }
        
        return rowData;
    }
    
    /**
     * Reverses getRowFromPrivateDraftRecord for one loaded row. FORMSTATE is parsed from its XML
     * serialization, and DATE is parsed with JdbcUtil.
     */
    public static final PrivateDraftRecord getPrivateDraftRecordFromRow( Map<String, String> rowData, User user ) {
        final SerializableFormState formState = SerializableFormState.XML.load( rowData.get( TSI_PRIVATE_DRAFT_COLUMN_NAME_FORMSTATE ) );
        
        final PrivateDraftRecord ret = new PrivateDraftRecord();
        
        // Both user and owner are set from the same user, the one the loading manager acts for.
        ret.user = UserField.fromUser( user );
        ret.owner = UserField.fromUser( user );
        ret.uuid = rowData.get( TSI_PRIVATE_DRAFT_COLUMN_NAME_DRAFTID );
        ret.date = JdbcUtil.getParsedDate( rowData.get( TSI_PRIVATE_DRAFT_COLUMN_NAME_DATE ) );
        ret.displayTitle = rowData.get( TSI_PRIVATE_DRAFT_COLUMN_NAME_TITLE );
        ret.mainType = rowData.get( TSI_PRIVATE_DRAFT_COLUMN_NAME_TYPE );
        ret.subType = rowData.get( TSI_PRIVATE_DRAFT_COLUMN_NAME_SUBTYPE );
        // A missing or unreadable AUTOSAVE value means false.
        ret.autoSave = NativeTypeConversion.stringToBoolean( rowData.get( TSI_PRIVATE_DRAFT_COLUMN_NAME_AUTOSAVE ), false );
        
        // When the form state cannot be loaded, both maps are empty rather than null.
        if ( formState != null ) {
            ret.formProperties = CollectionsUtil.hashMap( formState.properties );
            ret.savedValues = CollectionsUtil.hashMap( formState.values );
        } else {
            ret.formProperties = new HashMap<String, Object>();
            ret.savedValues = new HashMap<String, Object>();
        }
        
        return ret;
    }
    
    public static final String getTempFilePathFromRow( Map<String, String> rowData ) {
        return rowData.get( TSI_PRIVATE_DRAFT_TEMP_FILE_COLUMN_NAME_FILENAME );
    }
    
    /**
     * Runs getDraftFiles with no user and no variables, and collects every FILENAME it yields. The
     * set drops paths repeated across rows.
     */
    public static final Set<String> getTempFilePathsForReferencedDrafts( Context context ) {
        final GetDraftTempFilesListCallback callback = new GetDraftTempFilesListCallback();
        
        doSdlEvalForNormalService( context, null, callback, SDL_TEMPLATE_SPEC_getDraftFiles, null );
        
        return callback.getTempFilePaths();
    }
    
    /**
     * Waits until the latch is released before evaluating, so service calls do not run against a
     * schema that has not yet been checked or installed.
     */
    private static final void doSdlEvalForNormalService( Context context, User forUser, Template callback,
                                                         String functionSpec, Map<String, ?> variables ) {
        
        try {
            // An interrupt ends the wait early, and the evaluation then proceeds anyway.
            ready.await();
        } catch ( InterruptedException e ) {/* dontcare */
        }
        
        doSdlEval( context, forUser, callback, functionSpec, variables );
    }
    
    /**
     * Evaluates one template. Variables are set first, the callback is bound as "*yield" so the
     * template can feed it rows, and forUser becomes the scope's current user when given. Output
     * goes to a null writer and is discarded. After evaluation, any error recorded in the scope is
     * rethrown.
     */
    private static final void doSdlEval( Context context, User forUser, Template callback,
                                         String functionSpec, Map<String, ?> variables ) {
        
        try {
            final SdlEvaluator lookupSdl = context.getSdlFactory().createSdlEvaluator( context, functionSpec );
            
            if ( variables != null ) {
                lookupSdl.setVariables( variables );
            }
            
            if ( callback != null ) {
                lookupSdl.setVariable( "*yield", callback );
            }
            
            if ( forUser != null ) {
                lookupSdl.getScope().setCurrentUser( forUser );
            }
            
            lookupSdl.eval( context.getSdkFactory().createNullPrintWriter() );
            
            // The template records database errors in its scope instead of throwing them, so they
            // have to be checked for here.
            throwExceptionFromEvaluation( JdbcUtil.getLastError( lookupSdl.getScope() ) );
        } catch ( IOException e ) {
            // An IOException from creating or running the evaluator is logged and then rethrown
            // unchecked.
            e.printStackTrace( Debug.log );
            throw new TractionRuntimeException( e );
        }
        
    }
    
    /**
     * A null argument means success and returns quietly. Runtime exceptions are rethrown
     * unchanged, and checked ones are wrapped in TractionRuntimeException.
     */
    private static final void throwExceptionFromEvaluation( Exception sqlException ) {
        if ( sqlException == null ) return;
        
        if ( sqlException instanceof RuntimeException ) {
            throw ( RuntimeException )sqlException;
        }
        
        throw new TractionRuntimeException( sqlException );
    }
    
    /**
     * Turns each yielded row into a PrivateDraftRecord for the given user. Subclasses only decide
     * in add how records are kept.
     */
    private static abstract class GetDraftsCallback extends JdbcUtil.ResultRowCallbackTemplate {
        
        private final User user;
        
        protected GetDraftsCallback( User user ) {
            super();
            this.user = user;
        }
        
        @Override
        protected final void handleRow( Scope scope, Map<String, String> rowData ) {
            this.add( getPrivateDraftRecordFromRow( rowData, this.user ) );
        }
        
        protected abstract void add( PrivateDraftRecord record );
    }
    
    /**
     * Turns each yielded row into its FILENAME value and passes it to add.
     */
    private static abstract class GetDraftTempFilesCallback extends JdbcUtil.ResultRowCallbackTemplate {
        
        @Override
        protected final void handleRow( Scope scope, Map<String, String> rowData ) {
            this.add( getTempFilePathFromRow( rowData ) );
        }
        
        protected abstract void add( String tempFilePath );
    }
    
    /**
     * Keeps only the first record yielded. If no row arrives, getPrivateDraftRecord returns null.
     */
    private static final class GetSingleDraftCallback extends GetDraftsCallback {
        
        private PrivateDraftRecord record;
        
        private GetSingleDraftCallback( User user ) {
            super( user );
        }
        
        @Override
        protected final void add( PrivateDraftRecord record ) {
            if ( this.record == null ) this.record = record;
            // Else ignore all others.
        }
        
        public final PrivateDraftRecord getPrivateDraftRecord() {
            return this.record;
        }
    }
    
    /**
     * Keeps every record in the order the template yields them.
     */
    private static final class GetDraftsListCallback extends GetDraftsCallback {
        
        private final List<PrivateDraftRecord> records = new ArrayList<PrivateDraftRecord>();
        
        private GetDraftsListCallback( User user ) {
            super( user );
        }
        
        @Override
        protected final void add( PrivateDraftRecord record ) {
            records.add( record );
        }
        
        public final List<PrivateDraftRecord> getPrivateDraftRecords() {
            return records;
        }
    }
    
    /**
     * Groups records by the PersonalDraftType derived from each record's main type and subtype. A
     * type's list is created when its first record arrives, so types with no drafts have no key.
     */
    private static final class GetDraftsByTypeCallback extends GetDraftsCallback {
        
        private final Map<PersonalDraftType, List<PrivateDraftRecord>> type2records = new HashMap<PersonalDraftType, List<PrivateDraftRecord>>();
        
        private GetDraftsByTypeCallback( User user ) {
            super( user );
        }
        
        @Override
        protected final void add( PrivateDraftRecord record ) {
            final PersonalDraftType type = PrivateDraftUtil.getDraftType( record.getMainType(), record.getSubType() );
            
            List<PrivateDraftRecord> list = type2records.get( type );
            
            if ( list == null ) {
                list = new ArrayList<PrivateDraftRecord>();
                type2records.put( type, list );
            }
            
            list.add( record );
        }
        
        public final Map<PersonalDraftType, List<PrivateDraftRecord>> getPrivateDraftRecordsByType() {
            return type2records;
        }
    }
    
    private static final class GetDraftTempFilesListCallback extends GetDraftTempFilesCallback {
        
        private final Set<String> tempFilePaths = new HashSet<String>();
        
        private GetDraftTempFilesListCallback() {
            super();
        }
        
        @Override
        protected final void add( String tempFilePath ) {
            tempFilePaths.add( tempFilePath );
        }
        
        public final Set<String> getTempFilePaths() {
            return tempFilePaths;
        }
    }
    
    /**
     * Reads the schema version and runs install when it is below 1. The method returns true only
     * when install ran. The finally block releases the latch even if the version query or install
     * throws, so waiting service calls are never blocked forever.
     */
    private static final boolean doInstallIfNecessary( Context context ) {
        
        try {
            final GetSchemaVersionCallback callback = new GetSchemaVersionCallback();
            
            doSdlEvalForInstallationService( context, callback, SDL_TEMPLATE_SPEC_getSchemaVersion, null );
            
            // No rows, or an unreadable VERSION, leaves the version at 0, which triggers install.
            if ( callback.getInstalledVersion() >= 1 ) {
                // Schema is already installed.
            } else {
                Debug.log.println( "Installing new private draft database schema." );
                install( context );
                return true;
            }
        } finally {
            ready.countDown();
        }
        
        return false;
    }
    
    private static final void install( Context context ) {
        doSdlEvalForInstallationService( context, null, SDL_TEMPLATE_SPEC_install, null );
    }
    
    /**
     * Does not wait on the latch, since the install path runs before the latch is released and
     * would otherwise wait on itself. It also passes no current user.
     */
    private static final void doSdlEvalForInstallationService( Context context, Template callback,
                                                               String functionSpec, Map<String, ?> variables ) {
        doSdlEval( context, null, callback, functionSpec, variables );
    }
    
    /**
     * Each row overwrites the stored version, so with several rows the last one wins. A missing or
     * non-numeric VERSION reads as 0.
     */
    private static final class GetSchemaVersionCallback extends JdbcUtil.ResultRowCallbackTemplate {
        
        private int installedVersion;
        
        @Override
        protected final void handleRow( Scope scope, Map<String, String> rowData ) {
            installedVersion = NativeTypeConversion.stringToInt( rowData.get( TSI_PRIVATE_DRAFT_VERSION_COLUMN_NAME_VERSION ), 0 );
        }
        
        public final int getInstalledVersion() {
            return installedVersion;
        }
    }
    
    @Override
    public final void saveDraft( Context context, PrivateDraftRecord draft ) {
        // Goes through the batch path, so a single save behaves exactly like saving a one-element
        // collection.
        this.saveDrafts( context, Collections.singletonList( draft ) );
    }
    
    @Override
    public final void saveDrafts( Context context, Collection<PrivateDraftRecord> drafts ) {
        // An empty collection returns at once, without waiting on the latch or evaluating
        // anything.
        if ( drafts.isEmpty() ) return;
        
        final Map<String, Object> variables = new HashMap<String, Object>();
        final List<Map<String, Object>> draftProps = new ArrayList<Map<String, Object>>();
        
        for ( PrivateDraftRecord draft : drafts ) {
            // Every row carries this manager's user id, whatever user the record itself holds.
            draftProps.add( getRowFromPrivateDraftRecord( draft ) );
        }
        
        variables.put( "draftRows", draftProps );
        
        doSdlEvalForNormalService( context, user, null, SDL_TEMPLATE_SPEC_saveDrafts, variables );
    }
    
    @Override
    public final void deleteDraft( Context context, String id ) {
        // Only the single-id form rejects null. deleteDrafts passes its collection through
        // unchecked.
        if ( id == null ) throw new IllegalArgumentException( "Delete draft target ID cannot be null." );
        
        this.deleteDrafts( context, Collections.singletonList( id ) );
    }
    
    @Override
    public final void deleteDrafts( Context context, Collection<String> ids ) {
        final Map<String, Object> variables = new HashMap<String, Object>();
        // The collection is passed to the template as it is, under "ids".
        variables.put( "ids", ids );
        
        doSdlEvalForNormalService( context, user, null, SDL_TEMPLATE_SPEC_deleteDrafts, variables );
    }
    
    @Override
    public void deleteAllDrafts( Context context ) {
        final Map<String, Object> variables = new HashMap<String, Object>();
        // Passed as the string "true" alongside the user, which the deleteAllDrafts template
        // evaluates for.
        variables.put( "_delete_all", String.valueOf( true ) );
        
        doSdlEvalForNormalService( context, user, null, SDL_TEMPLATE_SPEC_deleteAllDrafts, variables );
    }
    
    @Override
    public void deleteDraftsOlderThan( Context context, Date cutOffDate ) {
        final Map<String, Object> variables = new HashMap<String, Object>();
        // The cutoff is formatted with the same timestamp format used for stored DATE values.
        variables.put( "cutOffDate", JdbcUtil.getTimeStampDateFormat().format( cutOffDate ) );
        
        doSdlEvalForNormalService( context, user, null, SDL_TEMPLATE_SPEC_deleteDraftsOlderThan, variables );
    }
    
    @Override
    public final PrivateDraftRecord getDraft( Context context, String id ) {
        if ( id == null ) throw new IllegalArgumentException( "Load draft target ID cannot be null." );
        
        // If several rows come back, only the first is returned. If none match, the result is
        // null.
        final GetSingleDraftCallback callback = new GetSingleDraftCallback( user );
        
        final Map<String, String> variables = new HashMap<String, String>();
        // Passes the id as a plain string under "ids", whereas getDrafts passes a set under the
        // same name to the same template.
        variables.put( "ids", id );
        
        doSdlEvalForNormalService( context, user, callback, SDL_TEMPLATE_SPEC_loadDrafts, variables );
        
        return callback.getPrivateDraftRecord();
    }
    
    @Override
    public final List<PrivateDraftRecord> getDrafts( Context context, Set<String> ids ) {
        final GetDraftsListCallback callback = new GetDraftsListCallback( user );
        
        // The result follows template yield order, not the order of the given ids.
        final Map<String, Object> variables = new HashMap<String, Object>();
        variables.put( "ids", ids );
        
        doSdlEvalForNormalService( context, user, callback, SDL_TEMPLATE_SPEC_loadDrafts, variables );
        
        return callback.getPrivateDraftRecords();
    }
    
    @Override
    public final List<PrivateDraftRecord> getDrafts( Context context, PersonalDraftType draftType ) {
        final GetDraftsListCallback callback = new GetDraftsListCallback( user );
        
        final Map<String, Object> variables = new HashMap<String, Object>();
        // A single type is wrapped in a one-element list so the template receives the same "types"
        // shape as the set form of getDraftsByType.
        variables.put( "types", Collections.singletonList( draftType ) );
        
        doSdlEvalForNormalService( context, user, callback, SDL_TEMPLATE_SPEC_loadDrafts, variables );
        
        return callback.getPrivateDraftRecords();
    }
    
    @Override
    public final Map<PersonalDraftType, List<PrivateDraftRecord>> getDraftsByType( Context context ) {
        final GetDraftsByTypeCallback callback = new GetDraftsByTypeCallback( user );
        
        // No variables are set, so loadDrafts runs without an id or type filter for this user.
        doSdlEvalForNormalService( context, user, callback, SDL_TEMPLATE_SPEC_loadDrafts, null );
        
        return callback.getPrivateDraftRecordsByType();
    }
    
    @Override
    public final Map<PersonalDraftType, List<PrivateDraftRecord>> getDraftsByType( Context context,
                                                                                   Set<PersonalDraftType> types ) {
        final GetDraftsByTypeCallback callback = new GetDraftsByTypeCallback( user );
        
        final Map<String, Object> variables = new HashMap<String, Object>();
        variables.put( "types", types );
        
        doSdlEvalForNormalService( context, user, callback, SDL_TEMPLATE_SPEC_loadDrafts, variables );
        
        return callback.getPrivateDraftRecordsByType();
    }
    
    @Override
    public final List<PrivateDraftRecord> getAllDrafts( Context context ) {
        final GetDraftsListCallback callback = new GetDraftsListCallback( user );
        
        // Same call as the unfiltered getDraftsByType, but the rows are kept as a flat list.
        doSdlEvalForNormalService( context, user, callback, SDL_TEMPLATE_SPEC_loadDrafts, null );
        
        return callback.getPrivateDraftRecords();
    }
    
    @Override
    public final void importDraft( Context context, PrivateDraftRecord record ) {
        // Import writes the record through the same saveDrafts template as a normal save.
        this.saveDraft( context, record ); // Doing the same action as saving.
    }
    
    /**
     * Uses this manager's user for USERID.
     */
    private final Map<String, Object> getRowFromPrivateDraftRecord( PrivateDraftRecord draft ) {
        return getRowFromPrivateDraftRecord( draft, this.user );
    }
}
