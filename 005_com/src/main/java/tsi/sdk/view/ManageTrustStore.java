/*
 * Manages one of the standard key stores, chosen by the "name" parameter: trusted certificates by
 * default, the server key store, or untrusted certificates. It adds and removes certificates,
 * moves selected untrusted certificates into the trusted store, imports key pairs and signed
 * certificate signing requests, and deletes the store. init resolves the store, sending the user
 * to the password page when the store cannot be opened. process dispatches on the trigger and
 * always deletes the request's temp files. modifyScopeOther publishes the feedback strings and the
 * description, plus the key and CSR state for the keys store. The static helpers are also used by
 * ImportKey.
 */
package tsi.sdk.view;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.security.KeyStoreWrapper;
import tsi.admin.security.SecurityAdmin;

/**
 * Dialog used for managing the TeamPage trust store. Provides an admin for
 * the key store and the trusted and untrusted certificates.
 * 
 */
public final class ManageTrustStore extends AdminDialog {

    /** Trigger for adding a certificate to the trust store. */
    public static final String TRIGGER_ADD      = "add";
    /** Trigger for removing a certificate from the trust store. */
    public static final String TRIGGER_REM      = "rem";

    /** Trigger for importing a key to the key store. */
    public static final String TRIGGER_IMPORTKEY    = "importkey";
    /** Trigger for importing a signed certificate signing request to the key store. */
    public static final String TRIGGER_IMPORTSIGNED    = "importsigned";

    /** Trigger for deleting the trust store */
    public static final String TRIGGER_DELETE   = "delete";
    /**
     * Trigger that moves the selected certificates out of the displayed store into the trusted
     * store.
     */
    public static final String TRIGGER_TRUSTCERT = "trustcert";
    /**
     * Empty trigger, matched explicitly so that a plain display, or a null trigger, is not logged
     * as unknown.
     */
    public static final String TRIGGER_NO_OP    = "";
    
    /**
     * Selects which standard store the dialog shows and is kept on a password redirect.
     */
    public static final String PARAM_NAME           = "name";
    /** Parameter name used for identifying the alias of a certificate to edit/add. */
    public static final String PARAM_ALIAS          = "alias";
    /** Parameter name for the list of certificates. */
    public static final String PARAM_CERTIFICATES  = "certificates";
    /** Parameter name for the uploaded certificate file. */
    public static final String PARAM_NEWCERT        = "newcert";

    /** Parameter name for the certificate to import. */
    public static final String PARAM_CERT           = "cert";
    /** Parameter name for the private key to import. */
    public static final String PARAM_KEY            = "key";
    
    /**
     * Parameter name for the uploaded signed certificate file.
     */
    public static final String PARAM_SIGNCERT       = "signcert";
    
    /**
     * Values of the name parameter; NAME_KEYS also selects the key and CSR output in
     * modifyScopeOther.
     */
    public static final String NAME_KEYS            = "keys";
    public static final String NAME_TRUSTCERTS      = "trustcerts";
    public static final String NAME_UNTRUSTED       = "untrusted";

    /**
     * A TractionRuntimeException while opening the store is treated as needing a password and
     * leads to a redirect; an IOException becomes a ConfigurationException naming the store type.
     */
    public static final KeyStoreWrapper getKeyStoreWrapperOrForceSetPassword( Context context, SecurityAdmin.StandardKeyStoreType type, Collection<String> keepOnRedirect ) {
        
        try {
            return SecurityAdmin.getStandardKeyStore( type );
        } catch ( TractionRuntimeException e ) {
            redirectToSetKeyStorePassword( context, keepOnRedirect );
            // redirectToSetKeyStorePassword always ends by throwing, so this line only gives the
            // compiler an exit from the catch block.
            throw new TractionRuntimeException();
        } catch ( IOException e ) {
            throw new ConfigurationException("Failed to load keystore " + type, e );
        }
    }

    /**
     * Redirects to the "storepass" view with a returnto URL of the current view type plus the kept
     * parameters. For example, keeping "name" brings the user back to the same store once the
     * password is set.
     */
    public static final void redirectToSetKeyStorePassword( Context context, Collection<String> keepOnReturn ) {
        
        try {
            CTractionUrl cururl = context.getUrl(); 
            TractionUrl newurl = context.getSdkFactory().createUrl( false, context ); 
            TractionUrl returnto = context.getSdkFactory().createUrl( false, context ); 
            for( String keep: keepOnReturn ) {
                returnto.setParameter( keep, cururl.getParameter( keep ) );
            }
            returnto.setType( cururl.getType() );
            newurl.setType( "storepass" );
            newurl.setParameter( "returnto", returnto.toString() );
            context.getResponse().sendRedirect( newurl.toString(), false );
            // Thrown on every successful redirect, so callers never continue after the response
            // has been committed.
            throw new ViewCompleteException();
        } catch ( IOException e ) {
            throw new TractionRuntimeException( e );
        }
    }
    
    /** A wrapper around the underlying trust store on disk. */
    private KeyStoreWrapper store = null;
    /**
     * The feedback strings stay empty unless their action succeeds, and they are always bound in
     * the scope.
     */
    private String addfeedback    = "";
    private String remfeedback    = "";
    private String keyfeedback    = "";
    private String signedfeedback = "";
    /**
     * Default used when the request has no name parameter.
     */
    private String name           = NAME_TRUSTCERTS;
    private String description;
    
    
    @Override
    protected final void init( Context context ) {
        super.init( context );
        
        CTractionUrl url = context.getUrl();
        name = SimpleProperties.loadString( url, PARAM_NAME, name );
        // The name is mapped to a store type, with TRUSTED passed as the fallback, and "name" is
        // kept if a password redirect happens.
        store = getKeyStoreWrapperOrForceSetPassword( 
                            context,
                            (SecurityAdmin.StandardKeyStoreType) ObjectsUtil.enumFromString( SecurityAdmin.StandardKeyStoreType.class, name, SecurityAdmin.StandardKeyStoreType.TRUSTED ),
                            Collections.<String>singleton( PARAM_NAME) );
        
        // Any name other than keys or untrusted, including the default, gets the trusted-store
        // description.
        if( NAME_KEYS.equals( name ) ) {
            description = i18n.core( "managetruststore_keys_description", "Contains a single entry for the private key of the server." );
        } else if( NAME_UNTRUSTED.equals( name ) ) {
            description = i18n.core( "managetruststore_untrusted_description", "Contains certificates not trusted by Traction." );
        } else {
            description = i18n.core( "managetruststore_trusted_description", "Certificates to trust for secure communication with services such as directory and mail servers." );
        }
    }

    @Override
    protected AdminType getAdminType() {
        return AdminType.SERVER;
    }
    
    @Override
    protected final void process( String trigger ) throws IOException {
        
        try {
            process_( trigger );
        } finally {
            // Runs in a finally block so uploaded temp files are deleted whether or not the action
            // throws.
            FileUtil.deleteTemporaryFiles( context );
        }
    }
    
    
    private final void process_( String trigger ) throws IOException {
        // the trigger may be null
        switch( StringUtils.defaultString( trigger ) ) {
            case "Reset":
            case "Apply":
                isDirty = false;
                break;
            case TRIGGER_ADD:
                addCertificate();
                break;
            case TRIGGER_REM:
                removeCertificate();
                break;
            case TRIGGER_TRUSTCERT:
                moveCertificatesFromUntrustedToTrusted();
                break;
            case TRIGGER_IMPORTKEY:
                importKey();
                break;
            case TRIGGER_IMPORTSIGNED:
                importSignedCsr();
                break;
            case TRIGGER_DELETE:
                deleteTrustStore();
                break;
            case TRIGGER_NO_OP:
                break;
            default:
                // Unknown triggers are only logged; nothing changes and no feedback is set.
                Debug.logWarning( "Unknown trust store manager trigger '" + trigger + "'" );
        }
    }

    private final void deleteTrustStore() {
        // The store's delete runs only after the browser id check.
        ctx().verifyBrowserIdX();
        store.delete();
    }


    /**
     * Imports a signed certificate to the key store.
     */
    private final void importSignedCsr() {
        ctx().verifyBrowserIdX();
        TempFile signed = context.getRequest().getFile( PARAM_SIGNCERT );
        
        // Nothing is saved and no feedback is set if the file is missing or the import fails.
        if( signed != null && store.importSignedCertificate( signed ) ) {
            signedfeedback = i18n.core( "feedback_import_successful", "Import successful." );
            store.save();
        }
    }

    
    /**
     * Imports a new key to the key store.
     */
    private final void importKey() {
        ctx().verifyBrowserIdX();
        TempFile cert = context.getRequest().getFile( PARAM_CERT );
        TempFile key = context.getRequest().getFile( PARAM_KEY );
        
        // Both uploads must be present and the import must succeed before the store is saved.
        if( cert != null && key != null && store.importKey( cert, key ) ) {
            keyfeedback = i18n.core( "feedback_import_successful", "Import successful." );
            store.save();
        }
    }
    
    
    /**
     * Moves the selected certificates from the untrusted to the trusted store.
     */
    private final void moveCertificatesFromUntrustedToTrusted() {
        ctx().verifyBrowserIdX();
        // The list of certificates that are being trusted.
        ArrayList<String> trustcert = new ArrayList<String>();
        // Fills trustcert with the selected aliases from the request URL.
        SimpleProperties.loadList( context.getUrl(), PARAM_CERTIFICATES, trustcert, 1);
        KeyStoreWrapper trusted = getKeyStoreWrapperOrForceSetPassword( 
                context, SecurityAdmin.StandardKeyStoreType.TRUSTED, Collections.<String>singleton( PARAM_NAME ) );
        for( int i = 0; i < trustcert.size(); i++ ) {
            String alias = trustcert.get(i);
            X509Certificate cur = store.getCertificate( alias );
            // A certificate leaves this store only after the trusted store accepts it, so a
            // rejected one stays where it was.
            if( trusted.addCertificate( cur ) ) {
                store.removeCertificate( alias );    
                store.addFeedback( "Added " + cur.getSubjectDN() + " to the trusted certificates." );
            }
        }
        
        // Both stores are saved once, after the loop, rather than after each move.
        trusted.save();
        store.save();
    }


    private void removeCertificate() {
        ctx().verifyBrowserIdX();
        // The list of certificates that are being removed.
        List<String> remove = new ArrayList<String>();
        SimpleProperties.loadList( context.getUrl(), PARAM_CERTIFICATES, 
                remove, 1);

        int count = 0;
        // Only successful removals are counted: for example, three selected aliases of which two
        // exist give a count of 2.
        for( int i = 0; i < remove.size(); i++ ) {
            if( store.removeCertificate( remove.get( i ) ) ) {
                count++;
            }
        }
        // The store is saved and the feedback set even when the count is zero.
        this.store.save();
        
        remfeedback = i18n.core( "managetruststore_feedback_removed_cert_count", new String[] { String.valueOf( count ) } ); 
    }


    /**
     * Adds the certificate to the trust store.
     */
    private final void addCertificate() {

        // The browser id is checked before the early returns, so even an empty upload request is
        // verified.
        ctx().verifyBrowserIdX();
        if ( context.getRequest().getFiles().isEmpty() ) {
            return;
        }

        TempFile newCert = context.getRequest().getFile( PARAM_NEWCERT );
        if( newCert == null ) {
            return;
        }
        
        // The count comes from addCertificates and is shown in the feedback message.
        int count = store.addCertificates(  getNewCertificateAlias( newCert ), newCert );
        store.save();
        
        addfeedback = i18n.core( "managetruststore_feedback_added_cert_count", new String[] { String.valueOf( count ) } );
    }

    @Override
    protected final void modifyScopeOther( Scope scope ) {
        super.modifyScopeOther( scope );

        scope.setVariable( "name", this.name );
        scope.setVariable( "addfeedback",  this.addfeedback);
        scope.setVariable( "remfeedback",  this.remfeedback);
        scope.setVariable( "keyfeedback",  this.keyfeedback);
        scope.setVariable( "signedfeedback",  this.signedfeedback);
        scope.setVariable( "description",  this.description);
        scope.setVariable( "genkey",  context.getUrl().getUrlGenerator().view( "genkey" ) );
        
        if( NAME_KEYS.equals( this.name ) ) {
            // The CSR is generated only when the store holds a key entry under the alias
            // "traction".
            boolean haskey = store.isKeyEntry( "traction" );
            SimpleProperties.saveBoolean( scope, "haskey", haskey );
            if( haskey ) {
                scope.setVariable( "csr", store.generateCertificateSigningRequest( "traction" ) );
            }
        }
        
        // The store adds its own variables last, after the dialog's variables are set.
        store.modifyScope( scope );
    }


    /**
     * Returns the alias to use when storing this new trusted certificate.
     * If an alias already existed and was provided to the dialog, we make use of
     * that alias.  If not, we take an approximation to what it would be by using the 
     * file name.
     */
    private final String getNewCertificateAlias( TempFile newCertFile ) {
        // getAvailableAlias receives the alias from the request, which may be absent, together
        // with the uploaded file's name.
        return store.getAvailableAlias(
                SimpleProperties.loadString( context.getUrl(), PARAM_ALIAS ),
                newCertFile.getFilename() );
    }
}
