/*
 * Lets an administrator replace the approval request types by uploading a CSV file through a
 * settings form. The editor fetches the uploaded temp file, stops on an upload error, and then
 * runs ApprovalRequestTypes.test with a handler that keeps the reported failure. Only a file with
 * no captured failure is queued on the container as an apply-changes action. That action later
 * calls updateCsvFile and deletes the temp file. process returns true when nothing was uploaded or
 * the file is accepted. Otherwise it returns false with mainErrorMessage set.
 */
package com.garvalin.request.settings;

import com.garvalin.request.ApprovalRequestTypes;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.TestResultHandler;
import com.bralatix.sdk.util.log.Debug;

/**
 * This setting is used to update the Approval Request types from a CSV file.
 */
public final class ApprovalRequestTypesCsv extends Setting {

    public ApprovalRequestTypesCsv(Configuration config) {
        super(config);
    }

    @Override
    public final SettingEditor getEditor(SettingContainer container) {
        return new Editor(container, this);
    }

    /**
     * Stores the container's context and name when it is built, because both process and the
     * queued move action need them later.
     */
    private static final class Editor extends AbstractSettingEditor {

        private final Context context;
        private final String containerName;

        private Editor(SettingContainer container, Setting setting) {
            super(container, setting);
            this.context = container.getContext();
            this.containerName = container.getName();
        }

        @Override
        public final boolean process(GetProperty form, GetPutProperty store) {
            // The upload is looked up under the form's fully qualified name with a null suffix,
            // and a null result means no file was sent.
            TempFile uploaded = this.context.getRequest().getFile(form.fullyQualify(null));
            if ( uploaded == null ) {
                // Nothing uploaded
                return true;
            }
            
            // An upload error is recorded and stops processing before the check below.
            if ( uploaded.getErrorMessage() != null ) {
                this.mainErrorMessage = "File upload failed: " + uploaded.getErrorMessage();
                return false;
            }
            
            // Test the uploaded file...
            ErrorCapturingTestResultHandler handler = new ErrorCapturingTestResultHandler();
            ApprovalRequestTypes.test(uploaded, handler);
            // error stays null when test reports success and also when test calls neither
            // callback, so both cases accept the file. The move is queued here, not carried out
            // now.
            if ( handler.error == null ) {
                addContainerProcessorApplyChangesAction(this.context, this.containerName, getMoveCsvFileIntoPlaceAction(uploaded));
                return true;
            } else {
                this.mainErrorMessage = "Unable to use this CSV file: " + handler.error.getMessage();
                return false;
            }
        }
        
        /**
         * The returned action keeps a reference to the TempFile. A failure during the move is
         * logged and copied into mainErrorMessage instead of being thrown, and the finally block
         * deletes the temp file whether or not the move worked.
         */
        private final Runnable getMoveCsvFileIntoPlaceAction(final TempFile uploaded) {
            return new Runnable() {
                @Override
                public final void run() {
                    try
                    {
                        ApprovalRequestTypes.updateCsvFile(uploaded);
                    } catch (Exception e) {
                        Debug.logWarning(e, "There was an unexpected problem moving a file");
                        Editor.this.mainErrorMessage = "Unepxected problem moving the file into place: " + e.getMessage();
                    } finally {
                        uploaded.delete();
                    }
                }
            };
        }
    }

    private static final class ErrorCapturingTestResultHandler implements TestResultHandler {

        /**
         * Declared volatile so that a value written by whichever thread invokes the callbacks is
         * visible when process reads it.
         */
        private volatile Exception error;

        @Override
        public final void onSuccess() {
            // Clearing here means the last callback received decides the outcome.
            this.error = null;
        }

        @Override
        public final void onFailure(Exception e) {
            this.error = e;
        }
    }
}
