package tsi.sdk.settings.containers;

import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;

import tsi.admin.CLicenseInfo;
import tsi.admin.ServerAdmin;

/**
 * Manages the License settings container.
 */
public final class ServerLicense extends MapContainer
{
    //
    // Members -----------------------------------------------------------------------------------
    //

    private String errorMessage;
    private String confirmationMessage;

    //
    // Public Methods ----------------------------------------------------------------------------
    //

    /**
     * {@inheritDoc}
     * <p>
     * In addition to the normal variables, we add license info related variables.
     * </p>
     */
    @Override
    public final void modifyScope( Scope scope )
    {
        scope.setVariable( "licenseRequired", Boolean.valueOf( ServerAdmin.redirectToLicenseSetup() ) );
        scope.setVariable( "journalRequired", Boolean.valueOf( ServerAdmin.redirectToJournalSetup() ) );
        CLicenseInfo licenseInfo = ServerAdmin.getLicenseInfo();
        CLicenseInfo.Status status = CLicenseInfo.Status.get( licenseInfo );
        scope.setVariable( "licenseInfo", licenseInfo.forConfigProvider() );
        scope.setVariable( "licenseStatus", status.name().toLowerCase() );
        scope.setVariable( "licenseMessage",
                           CLicenseInfo.getStatusDisplayMessageForAdministrator( licenseInfo ) );

        if( ServerAdmin.redirectToJournalSetup() )
        {
            // With no known journals the user is sent to first-journal creation, and otherwise to
            // journal setup.
            if( ServerAdmin.getDbList().getKnownDbs().isEmpty() )
            {
                scope.setVariable( "requiredJournalSetupUrl", "/traction?type=newjournal_first" );
            }
            else
            {
                scope.setVariable( "requiredJournalSetupUrl", "/traction?type=journalsetup" );
            }
        }

        if( this.errorMessage != null )
        {
            this.context.getTractionView().addErrorMessage( this.errorMessage );
            scope.setVariable( "errorMessage", this.errorMessage );
        }
        if( this.confirmationMessage != null )
        {
            this.context.getTractionView().addConfirmationMessage( this.confirmationMessage );
            scope.setVariable( "confirmationMessage", this.confirmationMessage );
        }

        // The warning is only added once the license has expired.
        if( licenseInfo.isExpired() )
        {
            String warningMessage = licenseInfo.getCountdownDisplay();
            this.context.getTractionView().addWarningMessage( warningMessage );
            scope.setVariable( "warningMessage", warningMessage );
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * We look for an uploaded license file and attempt to install it.
     * </p>
     */
    @Override
    public final void notifyApplyChanges( GetProperty result )
    {
      try
      {
        notifyApplyChangesImpl( result );
      }
      finally
      {
        // Uploaded temporary files are deleted even when installation throws or a redirect ends
        // the view.
        FileUtil.deleteTemporaryFiles( this.context );
      }
    }

    //
    // Private Methods ---------------------------------------------------------------------------
    //

    /**
     * The business logic that called from
     * {@link #notifyApplyChanges(GetProperty)}
     * to correctly deal with the
     * {@link com.bralatix.sdk.file.TempFile}'s cleanup.
     *
     * @param result the posted values
     */
    public final void notifyApplyChangesImpl( GetProperty result )
    {
        // The shutdown URL flag overrides any upload handling and leaves the previous messages
        // untouched.
        if( SimpleProperties.loadBoolean( this.context.getUrl(), "shutdown", false ) )
        {
            TractionDotProperties.shutDown( this.context );
            return;
        }

        // Messages are cleared before each attempt so that a stale result is not shown again by
        // modifyScope.
        this.confirmationMessage = null;
        this.errorMessage = null;
        if( SimpleProperties.loadBoolean( result, "license_upload_install", false )
            && installLicenseFile() )
        {
            try
            {
                // This is only reached after a successful install. A configured redirect ends the
                // view by throwing ViewCompleteException, which is not caught here.
                completeViewWithRedirectIfRequested();
            }
            catch( IOException e )
            {
                Debug.logError   ( e,
                                           "Could not redirect user to journal setup confirmation page" );
            }
        }
    }

    /**
     * Install the user requested change if possible and saving the appropriate messages to return
     * to the user.
     *
     * @return {@code true} if the installation was successful, {@code false} otherwise.
     */
    private final boolean installLicenseFile()
    {
        try
        {
            // Only the first uploaded file is used. A missing file or a failed cast is caught
            // below and reported as a failed upload.
            CLicenseInfo.installLicenseFile( (TempFile)
                    this.context.getRequest().getFiles().get( 0 ) );
            this.confirmationMessage = i18n.core( "ssetup_license_upload_message_confirmation" );
            return true;
        }
        catch( Exception e )
        {
            this.errorMessage = i18n.core( "ssetup_license_upload_failed" ) + " " + e.getMessage();
            return false;
        }
    }

    /**
     * Check to see we had been configured to do a redirect after processing an upload, and if so
     * redirect to the configured page type.
     *
     * @throws IOException
     * @throws ViewCompleteException
     */
    private void completeViewWithRedirectIfRequested() throws IOException, ViewCompleteException
    {
        String type = SimpleProperties.loadString( getConfiguration(), "redirect_type", null );
        if( type == null )
        {
            return;
        }
        TractionResponse res = this.context.getResponse();
        TractionUrl url = this.context.getUrl().copy();
        url.setParameter( "type", type );
        // The current URL is copied with only "type" replaced, so the other parameters carry over
        // into the redirect.
        res.sendRedirect( url.toString() );
        throw new ViewCompleteException();
    }
}
