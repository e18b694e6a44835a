/*
 * Serves the current user's license file as a download, posting a new or updated license first
 * when needed. generate looks up the user's latest license data. It sends that data as is when
 * LicenseHelper.licenseMatchesProfile accepts it, and otherwise posts a license through
 * LicenseHelper as a configured posting user, reads the new attachment back and streams it. Users
 * whose profile fails FreeLicense.profileAllowsNewLicense are redirected to the profile editor and
 * get no file.
 */
package tsi.license;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.SubmitAuthenticationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.io.OutputStream;

import tsi.admin.CLicenseInfo;
import tsi.admin.ServerAdmin;

public class FreeDownload extends TractionView {

    public static final void sendLicenseFile(Context context, 
            byte[] licenseFileData) throws IOException {
        TractionResponse res = context.getResponse();
        // These headers make the browser save the bytes as an attachment named Traction.lic, and
        // max-age=0 asks it not to reuse a cached copy.
        res.setContentType("application/octet-stream");
        res.setHeader("Content-disposition", "attachment; filename=\"Traction.lic\"");
        res.setHeader("Pragma","public");
        res.setHeader("Cache-Control","max-age=0");
        OutputStream os = context.getOutputStream();
        os.write(licenseFileData);
        os.flush();
    }
    
    @Override
    public void generate() throws IOException {
        // Locking on the class object serializes every request handled by this class, so two
        // requests cannot both find no license and each post one.
        synchronized (getClass()) {
            User user = LicenseHelper.getCurrentUser(context);
            byte[] data = LicenseHelper.getLatestData(context, user);
            // Null data means the user has no license attachment yet, so a new one is posted
            // instead of an old one being sent.
            if (data == null) {
                generateNewLicenseFile(context, user);
            } else {
                CLicenseInfo license = LicenseHelper.getLicenseFromData(data);
                if (LicenseHelper.licenseMatchesProfile(context, license, user)) {
                    sendLicenseFile(context, data);
                } else {
                    updateLicenseFile(context, license, user);
                }
            }
        }
    }

    private final boolean profileIsIncomplete(Context context, User user) {
        return !FreeLicense.profileAllowsNewLicense(context, user);
    }
    
    protected void updateLicenseFile(Context context, CLicenseInfo lic, User user) 
            throws IOException {
        // The profile is checked before anything is posted, and the return after the redirect
        // keeps the response from also getting file bytes.
        if (profileIsIncomplete(context, user)) {
            redirectToEditProfile(context);
            return;
        }
        
        // The posting account comes from the server property tsi_license_post_as and falls back to
        // licadmin when the property is unset.
        String postUserName = SimpleProperties.loadString(
                ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
                "tsi_license_post_as", "licadmin");
        User postUser = context.getSdkFactory().createUser(postUserName);
        String comment = "Generated automatically for " + user.getName();
        
        TractionId oldAttachment = LicenseHelper.getLatestAttachment(context, user);
        if (oldAttachment != null) {
            // For a user named bob whose old attachment is lic1, the comment reads "Generated
            // automatically for bob, updates lic1.".
            comment += ", updates " + oldAttachment.removeItem().getName() + ".";
        } else {
            comment += ".";
        }
        
        try {
            TractionId id = LicenseHelper.postUpdatedLicense(context, lic, postUser, user, comment);            
            handleNewlyPostedLicense(context, user, id);
        } catch (SubmitAuthenticationException sae) {
            Debug.logError(sae, "Failed to post new license?");
            sae.bail(context);
        } catch (SubmitException se) {
            Debug.logError(se, "Failed to post new license?");
            throw new TractionRuntimeException(se);
        } catch (AuthenticationException ae) {
            Debug.logError(ae, "Failed to post new license?");
            ae.bail(context);
        }
    }
    
    protected void generateNewLicenseFile(Context context, User user) throws IOException {
        if (profileIsIncomplete(context, user)) {
            redirectToEditProfile(context);
            return;
        }
        
        String postUserName = SimpleProperties.loadString(
                ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
                "tsi_license_post_as", "licadmin");
        User postUser = context.getSdkFactory().createUser(postUserName);
        String comment = "Generated automatically for " + user.getName() + ".";
        
        try {
            TractionId id = LicenseHelper.postNewLicense(context, postUser, user, comment);            
            handleNewlyPostedLicense(context, user, id);
        } catch (SubmitAuthenticationException sae) {
            Debug.logError(sae, "Failed to post new license?");
            sae.bail(context);
        } catch (SubmitException se) {
            Debug.logError(se, "Failed to post new license?");
            throw new TractionRuntimeException(se);
        } catch (AuthenticationException ae) {
            Debug.logError(ae, "Failed to post new license?");
            ae.bail(context);
        }        
    }

    private final void handleNewlyPostedLicense(Context context, User user, TractionId id)
            throws IOException {
        // A null id means the helper posted nothing, so the user is sent to fill in the profile.
        if (id == null) {
            // user needs to fill out more of their profile
            redirectToEditProfile(context);
            return;
        }
        
        // The bytes are read back from the attachment of the entry that was just posted, found by
        // its project and entry, instead of being built locally.
        byte[] data = LicenseHelper.getLatestData(context, LicenseHelper.getAttachmentId(
                context, id.getProject(), id.getEntry()));
        
        if (data == null) {
            // Failing to read the license back is an error rather than a redirect, because the
            // license was already posted.
            throw new TractionRuntimeException(
                    "Unable to download license attached to " + id, 2);
        }        
        sendLicenseFile(context, data);
    }
    
    protected void redirectToEditProfile(Context context) throws IOException {
        TractionResponse res = context.getResponse();
        // The current URL is copied before its type is changed, so the context's own URL is left
        // as it was.
        TractionUrl url = context.getUrl().copy();
        url.setType("editprofile");
        res.sendRedirect(url.toString());
    }
    
    @Override
    public int getVolumeIndex() {
        return 0;
    }

}
