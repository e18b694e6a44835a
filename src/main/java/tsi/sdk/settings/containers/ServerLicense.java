/*
 * Shows license and journal status to the administrator and installs an uploaded license file on
 * submit. On apply, a shutdown flag in the URL overrides everything else. Otherwise the stored
 * messages are reset, the first uploaded file is installed when license_upload_install is set, and
 * a configured redirect may follow. modifyScope then publishes those messages, the license state
 * and, when journal setup is required, the setup URL. Temporary upload files are deleted after
 * every apply, even when it throws.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.http.TractionResponse;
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

public final class ServerLicense extends MapContainer {

  /**
   * Written by installLicenseFile and read by modifyScope; each apply that is not a shutdown
   * clears both first, so old messages do not carry over.
   */
  private String errorMessage;
  private String confirmationMessage;

  public ServerLicense(Context context, Configuration config) {
    super(context, config);
  }

  @Override
  public final void modifyScope(Scope scope) {
    // always make this available
    scope.setVariable("licenseRequired", ServerAdmin.redirectToLicenseSetup());
    scope.setVariable("journalRequired", ServerAdmin.redirectToJournalSetup());

    CLicenseInfo licenseInfo = ServerAdmin.getLicenseInfo();
    CLicenseInfo.Status status = CLicenseInfo.Status.get(licenseInfo);
    scope.setVariable("licenseInfo", licenseInfo.forConfigProvider());
    scope.setVariable("licenseStatus", status.name().toLowerCase());
    scope.setVariable("licenseMessage", CLicenseInfo
        .getStatusDisplayMessageForAdministrator(licenseInfo));

    // With no known databases the user is sent to first-journal creation; otherwise to the
    // ordinary journal setup page.
    if (ServerAdmin.redirectToJournalSetup()) {
      if (ServerAdmin.getDbList().getKnownDbs().isEmpty()) {
        scope.setVariable("requiredJournalSetupUrl", "/traction?type=newjournal_first");
      } else {
        scope.setVariable("requiredJournalSetupUrl", "/traction?type=journalsetup");
      }
    }

    if (errorMessage != null) {
      context.getTractionView().addErrorMessage(errorMessage);
      scope.setVariable("errorMessage", errorMessage);
    }

    if (confirmationMessage != null) {
      context.getTractionView().addConfirmationMessage(confirmationMessage);
      scope.setVariable("confirmationMessage", confirmationMessage);
    }

    if (licenseInfo.isExpired()) {
      String warningMessage = licenseInfo.getCountdownDisplay();
      context.getTractionView().addWarningMessage(warningMessage);
      scope.setVariable("warningMessage", warningMessage);
    }
  }

  /***
   * Calls our dispatch method, finally guaranteeing that we delete temporary files.
   */
  @Override
  public final void notifyApplyChanges(GetProperty result) {
    // The finally block also runs when the redirect throws ViewCompleteException, so uploaded
    // temporary files never outlive the request.
    try {
      notifyApplyChangesImpl(result);
    } finally {
      FileUtil.deleteTemporaryFiles(context);
    }
  }

  public final void notifyApplyChangesImpl(GetProperty result) {
    // Shutdown is read from the URL, not the submitted values, and returns before the messages are
    // reset.
    if (SimpleProperties.loadBoolean(context.getUrl(), "shutdown", false)) {
      TractionDotProperties.shutDown(context);
      return;
    }

    confirmationMessage = null;
    errorMessage = null;

    // Because && short-circuits, the install runs only when the flag is true, and a redirect
    // follows only a successful install.
    if (SimpleProperties.loadBoolean(result, "license_upload_install", false) && this.installLicenseFile()) {
      try {
        // redirect the user if the configuration asks for it
        completeViewWithRedirectIfRequested();
      } catch (IOException e) {
        Debug.logError(e, "Could not redirect user to journal setup confirmation page");
      }
    }
  }

  private final boolean installLicenseFile() {
    try {
      // Only the first uploaded file is used; any exception here, such as the cast failing,
      // becomes the error message instead of escaping.
      CLicenseInfo.installLicenseFile((TempFile) context.getRequest().getFiles().getFirst());
      confirmationMessage = i18n.core("ssetup_license_upload_message_confirmation");
      return true;
    } catch (Exception e) {
      errorMessage = i18n.core("ssetup_license_upload_failed") + " " + e.getMessage();
      return false;
    }
  }

  private void completeViewWithRedirectIfRequested() throws IOException, ViewCompleteException {
    String type = SimpleProperties.loadString(getConfiguration(),
        "redirect_type", null);
    // Without redirect_type in this container's configuration, the view renders normally.
    if (type == null) {
      return;
    }

    TractionResponse res = context.getResponse();
    TractionUrl url = context.getUrl().copy();
    url.setParameter("type", type);
    res.sendRedirect(url.toString());
    // Thrown after the redirect is sent, so the view stops rendering; it passes up through
    // notifyApplyChanges, whose finally still deletes temporary files.
    throw new ViewCompleteException();
  }
}
