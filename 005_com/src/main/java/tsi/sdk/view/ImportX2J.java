/*
 * Lets a server administrator import records from a JAR file path into the current RDB-backed
 * journal, and only when the engine runs in dev mode with a current journal. On the import
 * trigger, process resets the error list, checks admin rights and the browser id, and reads the
 * form fields into instance state. modifyScopeOther then publishes the importing flag, any errors
 * and, if the form was valid, an ImportTemplate. The import itself runs only while displayBody
 * evaluates the SDL template, streaming its output into the page.
 */
package tsi.sdk.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.sdk.JournalRequest_;

/**
 * Import X2J administrative utility view for Traction.
 */
public final class ImportX2J extends AdminView {

    /**
     * Defers the import until the SDL template evaluates this object, so import output is written
     * to the same PrintWriter as the surrounding page.
     */
    private final class ImportTemplate implements Template {

        @Override
        public final void eval( Scope scope, PrintWriter out ) {
            ImportX2J.this.doImport( out );
        }
    }

    // screen flow
    public static final String TRIGGER_IMPORT = "import";
    
    // form element names
    public static final String FM_JAR_FILE_PATH       = "jar_file_path";
    public static final String FM_TEST_MODE           = "testmode";
    /**
     * Read as a boolean in setupImport and passed straight to importRecords.
     */
    public static final String FM_STOP_ON_FATAL_ERROR = "stoponerror";

    // computed, passed to sdl for rendering
    public static final String VAR_ERRORS = "errors";
    
    /**
     * Recreated on every process call, so messages never carry over between requests; it stays
     * null until process runs, which modifyScopeOther checks.
     */
    private ArrayList<String> errors;

    private String jarFilePath;
    private boolean stopOnFatalErrors;
    
    /**
    * Is X2J allowed?
    */
    public static final boolean isAllowed() {
        // Both conditions must hold: the dev flag from the engine's startup arguments and a
        // current journal.
        return (
                Engine.startup.getArguments().dev && ServerAdmin.hasCurrentJournal()
           );
    }

    @Override
    protected final AdminType getAdminType() {
        return AdminType.SERVER;
    }

    @Override
    protected String getDefaultTitle() {
        return "XML Jar Record to RDB Jouranl Import Utility";
    }

    @Override
    protected String getDefaultIconPath() {
        return "/images/modern/icons/ic_gear.png";
    }

    @Override
    protected String getDefaultSdlTemplate() {
        return "com.bralatix.sdl.admin.x2j";
    }

    @Override
    protected void checkOtherX() {
        if (!isAllowed()) {
            throw new ConfigurationException("X2J import currently requires running TeamPage in dev mode.");
        }
    }
    
    private boolean processed     = false;
    /**
     * Becomes true only on the import trigger with a non-blank path, while importing is set
     * whenever the trigger matches, so a failed validation still renders in the importing state
     * with errors.
     */
    private boolean readyToImport = false;
    private boolean importing     = false;
    
    /**
    * At the moment, we require a RDB-based Traction TeamPage instance.
    */
    private void requireRdbJournal() {
        if (!ServerAdmin.getJournalInfo().isRdb()) {
            throw new TractionRuntimeException( "This utility is used to import XML records into RDB-based "
                                              + "Traction TeamPage journals only.", 0);
        }
    }
    
    @Override
    protected void process( String trigger ) throws IOException {
        requireRdbJournal();
        
        // not persisted - clear on each flow
        errors = new ArrayList<String>();
        
        if( TRIGGER_IMPORT.equals( trigger ) ) {
            
            importing = true;
            readyToImport = setupImport();
        }
        processed = true;
    }

    private void requireServerAdminAndBrowserId() {
        
        try {
            // If authentication fails, a login prompt is sent through the context.
            context.getSecurityManager().checkServerAdminX();
        } catch ( AuthenticationException ae ) {
            TractionSecurityException.sendLoginPrompt( ae, context );
        }
        
        // Test mode does not change the import, so the browser id is checked in it too.
        ctx().verifyBrowserIdX();
    }

    
    private boolean setupImport() {
        
        // collect error state and use to confirm before import
        CTractionUrl formdata = context.getUrl();
        // Runs before any form field is read, so a request failing these checks never reaches the
        // path validation.
        requireServerAdminAndBrowserId();

        stopOnFatalErrors = SimpleProperties.loadBoolean( formdata, FM_STOP_ON_FATAL_ERROR );
        jarFilePath = SimpleProperties.loadString( formdata, FM_JAR_FILE_PATH );
        // isBlank covers null, empty and whitespace-only values: a path of "  " adds the error and
        // returns false, so no ImportTemplate is offered.
        if (StringUtils.isBlank( jarFilePath )) {
            errors.add( "You must specify a JAR file path." );
            return false;
        }
        return true;
    }

    private void doImport( PrintWriter out ) {
        try {
            // Passes a copy of the context's default journal request, not the request object
            // itself.
            Engine.admin.getJournalManager().importRecords(
                    out,
                    (JournalRequest_) context.getDefaultJournalRequest().copy(),
                    jarFilePath,
                    stopOnFatalErrors);
        } catch ( Exception e ) {
            // The message goes into the page output so the failure is visible in the rendered
            // page, while the full exception is logged.
            out.println( e.getMessage() );
            Debug.logError( e, "X2J processing failed" );
        }
    }
    
    @Override
    protected void modifyScopeOther( Scope scope ) {
        
        // Repeats the RDB check so the scope is never filled for a non-RDB journal.
        requireRdbJournal();

        SimpleProperties.saveBoolean( scope, "importing", importing );
 
        if (errors != null && !errors.isEmpty()) {
            scope.setVariable(VAR_ERRORS, errors );
        }
        
        if (readyToImport) {
            scope.setVariable( "x2j.import", new ImportTemplate() );
        }
    }

    @Override
    protected void displayBody( Scope scope, PrintWriter out ) throws IOException {
        
        SdlFactory sdl = context.getSdlFactory();
        CompiledTemplate template = sdl.createTemplate( getSdlTemplate() );
        Tag root = template.getRootBlock( sdl );

        // Evaluating the root is what triggers ImportTemplate.eval, if the template references
        // "x2j.import".
        root.eval( scope, out );
    }
}
