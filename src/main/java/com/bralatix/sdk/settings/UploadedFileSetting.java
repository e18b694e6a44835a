package com.bralatix.sdk.settings;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.FileException;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.log.Debug;

/**
 * A setting to managed a file uploaded via a Traction form and save in the journal folder as specified.
 * This framework setting provides two fields to allow the admin to upload a file via the settings form,
 * and delete the uploaded file if necessary.
 *
 */
public abstract class UploadedFileSetting extends Setting {

  /**
   * The editor for the uploaded file setting.
   */
  public abstract class Editor  extends AbstractSettingEditor {
    /**
     * Creates an uploaded file editor.
     * @param context the setting container.
     * @param setting the setting to edit.
     */
    public Editor(final SettingContainer context, final Setting setting) {
      super(context, setting);
    }


    @Override
    public final boolean process(final GetProperty clientMap, final GetPutProperty serverMap) {
      // The upload field name is qualified by the client map, so several settings on one form do
      // not clash.
      final TempFile newFile = getContext().getRequest().getFile(clientMap.fullyQualify("file"));

      // With no new file, removal happens only when "remove" is true; otherwise nothing changes
      // and processing succeeds.
      if (newFile == null) {
        if (clientMap.getBooleanProperty("remove", false)) {
          return setUpRemove(serverMap);
        } else {
          return true;
        }
      }

      // A failed upload stops processing and reports the upload's own message.
      if (newFile.hadError()) {
        mainErrorMessage = "The file upload seems to have failed: " + newFile.getErrorMessage();
        return false;
      }

      return setUpInstall(serverMap, newFile);
    }


    /**
     * Allows implementor to perform custom actions before the file removal is set up.
     * This allows the implementors to process their own setting, or perform custom cleanup.
     * Note: If any error occur, an exception should be thrown. If thrown, the removal will be
     * cancelled and the file will not be removed.
     *
     * @param config the server map where the implementor can save any custom value.
     * @throws AuthenticationException if access is denied. Upon exception, the file removal will be aborted.
     * @throws TractionRuntimeException if any error occurs. Upon exception, the file removal will be aborted.
     */
    protected abstract void onBeforeSetupRemoveFile(final GetPutProperty config) throws AuthenticationException, TractionRuntimeException;


    /**
     * Allows implementor to perform custom actions before the file installation is set up.
     * This allows the implementors to process their own setting, or perform custom cleanup.
     * Note: If any error occur, an exception should be thrown. If thrown, the installation will be
     * cancelled and the file will not be installed.
     *
     * @throws AuthenticationException if access is denied. Upon exception, the file installation will be aborted.
     * @throws TractionRuntimeException if any error occurs. Upon exception, the file installation will be aborted.
     */
    protected abstract void onBeforeSetupInstallFile(final GetPutProperty config, final TempFile newFile) throws AuthenticationException, TractionRuntimeException;


    /**
     * Allows implementors to perform additional, and  custom actions after the file is installed.
     * This is called from an apply changes context.
     * @param fileUri the URI of the uploaded file in the journal's folder.
     */
    protected abstract void onInstallFile(final String fileUri);

    /**
     * Allows implementors to perform additional, and  custom actions after the file is removed.
     * This is called from an apply changes context.
     */
    protected abstract void onRemovedFile();


    /**
     * Sets up the removal of the existing uploaded file, keeping in mind that the removal
     * must happen later on when apply changes is detected.
     * @param config the setting context where we have to, or could store values.
     */
    private final boolean setUpRemove(final GetPutProperty config) {
      // A throwing hook cancels the removal: no apply changes action is queued.
      try {
        onBeforeSetupRemoveFile(config);
      } catch (final Exception e) {
        Debug.logError(e, "Failed to set up removal of file");
        mainErrorMessage = e.getMessage();
        return false;
      }

      // The delete is only queued; it runs when changes are applied for this container's name.
      addContainerProcessorApplyChangesAction(getContext(), container.getName(), getRemoveFileCustomAction());

      return true;
    }


    /**
     * Sets up the installation of a new file, keeping in mind that the actual installation should only
     * happen later on when apply changes is detected.
     * @param config the setting context where we have to, or could store values.
     * @param newFile the uploaded file to install.
     */
    private final boolean setUpInstall(final GetPutProperty config, final TempFile newFile) {
      // The action is queued only after the hook returns, so a throwing hook leaves nothing to
      // install.
      try {
        onBeforeSetupInstallFile(config, newFile);
        addContainerProcessorApplyChangesAction(getContext(), container.getName(), getInstallFileCustomAction(newFile));
        return true;
      } catch (final Exception e) {
        mainErrorMessage = e.getMessage();
        return false;
      }
    }


    private final Runnable getInstallFileCustomAction(final TempFile newFile) {
      return new Runnable() {
        @Override
        public final void run() {
          // Runs at apply time; a failure only sets the error message and onInstallFile is
          // skipped.
          try {
            final String newUri = installFile(getContext(), newFile);
            onInstallFile(newUri);
          } catch (final Exception e) {
            Debug.logError(e, "New/updated file installation failed");
            mainErrorMessage = e.getMessage();
          }
        }
      };
    }


    private final Runnable getRemoveFileCustomAction() {
      return new Runnable() {
        @Override
        public final void run() {
          // onRemovedFile is called only when the delete itself did not throw.
          try {
            removeFile(getContext());
            onRemovedFile();
          } catch (final Exception e) {
            Debug.logError(e, "Failed to remove custom countries file.");
            mainErrorMessage = e.getMessage();
          }
        }
      };
    }
  }

  public UploadedFileSetting(final Configuration config) {
    super(config);
  }


  @Override
  public final boolean hasRequiredPermission(final SettingContainer container) {
    if (!super.hasRequiredPermission(container)) {
      return false;
    }

    // Opening the file ref doubles as an access check: an AuthenticationException means no
    // permission, and other runtime failures are logged and refused.
    try (final FileRef fileRef = getFileRef(container.getContext())) {
      Debug.setup.println(fileRef, " is accessbile.");
    } catch (final AuthenticationException e) {
      return false;
    } catch (final TractionRuntimeException e) {
      Debug.logError(e, "Failed to retrieve FileRef");
      return false;
    }
    // The subclass filter runs last, after base permission and file access have both passed.
    return checkAllowedOtherQ(container);
  }


  @Override
  public final boolean hasRequiredPermission(final Context context) {
    if (!super.hasRequiredPermission(context)) {
      return false;
    }

    // Same access check as the container variant, using the context's journal.
    try (final FileRef fileRef = getFileRef(context)) {
      Debug.setup.println(fileRef, " is accessbile.");
    } catch (final AuthenticationException e) {
      return false;
    } catch (final TractionRuntimeException e) {
      Debug.logError(e, "Failed to retrieve FileRef");
      return false;
    }
    return checkAllowedOtherQ(context);
  }


  /**
   * Returns the URI of the file in the journal.
   * @param context to use to access the path
   * @return the file URI
   */
  protected abstract String getFileUri(final Context context);


  /**
   * Further filters the setting to be allowed or not.
   * Note: This is called after we check that the file is accessible which implies the
   * authentication is considered valid.
   * @param container to analyze for filtering.
   */
  protected abstract boolean checkAllowedOtherQ(final SettingContainer container);


  /**
   * Further filters the setting to be allowed or not.
   * Note: This is called after we check that the file is accessible which implies the
   * authentication is considered valid.
   * @param context to analyze for filtering.
   */
  protected abstract boolean checkAllowedOtherQ(final Context context);


  private final FileRef getFileRef(final Context context) throws AuthenticationException, TractionRuntimeException {
    return context.getJournal().getFileRef(getFileUri(context));
  }


  /**
   * Stores the uploaded file at the setting's file URI and returns that URI.
   */
  private final String installFile(final Context context, final TempFile newFile) throws AuthenticationException, FileException, TractionRuntimeException  {
    // The file ref is closed after put, and the returned URI is the one the hooks receive.
    try (final FileRef fileRef = getFileRef(context)) {
      fileRef.put(newFile);
      return fileRef.getUri();
    }
  }


  private final void removeFile(final Context context) throws AuthenticationException, FileException, TractionRuntimeException {
    try (final FileRef fileRef = getFileRef(context)) {
      fileRef.delete();
    }
  }
}
