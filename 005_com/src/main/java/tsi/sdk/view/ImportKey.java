/*
 * Imports an uploaded certificate and private key into the standard KEYS key store. init opens the
 * store through ManageTrustStore's helper, which redirects to the key store password page if the
 * store cannot be opened. process runs the trigger logic inside a finally block that deletes the
 * request's temporary files. modifyScopeOther passes the store's variables and the import feedback
 * to the template.
 */
package tsi.sdk.view;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FileUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import tsi.admin.security.KeyStoreWrapper;
import tsi.admin.security.SecurityAdmin;

/**
 * Dialog used for importing uploaded keys into the TeamPage key store.
 */
public class ImportKey extends AdminDialog{

    /** Trigger for importing a key to the key store. */
    public static final String TRIGGER_IMPORT = "import";

    /** A wrapper around the underlying key store on disk. */
    private KeyStoreWrapper store = null;

    /**
     * Stays empty unless an import succeeds, and then holds the localized success message for the
     * template.
     */
    private String keyfeedback    = "";

    @Override
    protected void init( Context context ) {
        super.init( context );
        // The empty list means no request parameters are carried over to the return URL if a
        // redirect happens.
        store = ManageTrustStore.getKeyStoreWrapperOrForceSetPassword( context, SecurityAdmin.StandardKeyStoreType.KEYS, Collections.<String>emptyList() );
    }

    @Override
    protected AdminType getAdminType() {
        return AdminType.SERVER;
    }
    
    @Override
    protected void process( String trigger ) throws IOException {
        try {
            process_( trigger );
        } finally {
            // This runs in a finally block, so uploaded temp files are deleted even when the
            // import throws.
            FileUtil.deleteTemporaryFiles( context );
        }
    }
    
    private final void process_( String trigger ) {
        // Reset and Apply only clear isDirty, and any trigger with no case here does nothing.
        switch( trigger ) {
            case "Reset":
            case "Apply":
                isDirty = false;
                break;
            case TRIGGER_IMPORT:
                ctx().verifyBrowserIdX();
                importKey();
                break;
        }

        FileUtil.deleteTemporaryFiles( context );
    }

    @Override
    protected void modifyScopeOther( Scope scope ) {
        
        super.modifyScopeOther( scope );

        store.modifyScope( scope );

        SimpleProperties.saveString(scope, "keyfeedback",  keyfeedback);
    }

    //
    // Imports
    //
    //-------------------------------------------------------------------------

    /**
     * Imports a new key to the key store.
     */
    private final void importKey() {
        // The files are taken by position, not by parameter name: the first upload is the
        // certificate and the second is the key.
        List<? extends TempFile> files = context.getRequest().getFiles();

        // With fewer than two uploads nothing is imported and no feedback is set.
        if( files.size() >= 2 ) {
            TempFile certificate = files.get(0);
            TempFile key = files.get(1);

            // The store is saved, and the success text set, only when importKey reports success.
            if( store.importKey( certificate, key ) ) {
                keyfeedback = i18n.core( "feedback_import_successful", "Import successful." );
                store.save();
            }
        }
    }
}
