/*
 * Copies an entry through a form and then erases the original, leaving a forwarding token behind.
 * The submission itself is a plain submit, and the values sink does nothing on finish. Only after
 * a successful copy does onSuccessfulSubmission move the original's share folder contents to the
 * copy and submit an erasure of every version of the original. Both steps report failures through
 * the shared errors property under "_entry" instead of throwing.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewErasure;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.iter.FileIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.log.Debug;

import java.util.Set;

import tsi.sdk.data.entry.SubmitStrategy;

public final class CopyAndDeleteEntrySource extends EntrySource {
  
  /**
   * Values sink that keeps the inherited value handling but turns the finish step into a no-op.
   */
  private final class CopyAndDeleteEntrySourceNewEntryValuesSink extends EntrySourceNewEntryValuesSink {

    private CopyAndDeleteEntrySourceNewEntryValuesSink(final NewContentEntry entry,
        final boolean forSubmit, final String modifiedKey) {
      super(entry, forSubmit, modifiedKey);
    }

    @Override
    public void finish(final Set<String> fieldNames, final GetProperty values) {
      // Nothing to do here; the share move and erasure happen in onSuccessfulSubmission()
    }
  }

  /**
   * Content given to the erasure of the original entry, built around the copy's fqid so the erased
   * entry can point to its copy.
   */
  private static final String getForwardToCopiedEntryToken(TractionId copiedEntry) {
    return "[[ /token excise_copy_forward fqid='"+ copiedEntry.getFqid()+"' ]]";
  }

  public CopyAndDeleteEntrySource(final Context ctx, final Configuration factoryConfig,
      final FormDefinition formDefinition, final GetProperty formSourceConfig, final Parameters params) {
    super(ctx, factoryConfig, formDefinition, formSourceConfig, params);
  }

  /**
   * Always plain submit, whatever the entry or data.
   */
  @Override
  protected SubmitStrategy getSubmitStrategy(final NewContentEntry entry, final GetProperty data) {
    // Plain submit: the share move and erasure run after the copy in onSuccessfulSubmission()
    return SubmitStrategy.PLAIN_SUBMIT;
  }

  @Override
  protected final void onSuccessfulSubmission(final GetProperty data, final NewContentEntry entry,
      final GetPutProperty errors) {
    super.onSuccessfulSubmission(data, entry, errors);
    // The template of the operation is the entry being copied, and getNewRecordId is the id the
    // submission just created.
    TractionId oldEntry = operation.getTemplate().getId();
    TractionId copiedEntry = entry.getNewRecordId();
    // Order matters for error reporting: moveEntryShare replaces "_entry" with putProperty, while
    // eraseOldEntry appends through appendEntryError, so running the move first keeps both
    // messages.
    moveEntryShare(oldEntry, copiedEntry, errors);
    eraseOldEntry(oldEntry, copiedEntry, errors);
  }

  private final void eraseOldEntry(TractionId oldEntry, TractionId copiedEntry,
      GetPutProperty errors) {
    NewErasure erasure;
    try {
      // Without an erasure object nothing is erased; a warning is logged and an error is put in
      // errors.
      erasure = ctx.getSdkFactory().createNewErasure(oldEntry.getProject());
    } catch (AuthenticationException e) {
      Debug.logWarning(e, "Unexpected error attempting to erase "+oldEntry);
      appendEntryError(errors, e.getMessage());
      return;
    }
    // Any failure among erasing, setting the content or submitting leaves the error in "_entry"
    // and lets the submission count as successful.
    try {
      erasure.eraseAllVersions(oldEntry);
      erasure.setContent(getForwardToCopiedEntryToken(copiedEntry));
      erasure.submit();
    } catch (AuthenticationException | SubmitException | TractionRuntimeException e) {
      Debug.logWarning(e, "Unexpected error attempting to erase "+oldEntry);
      appendEntryError(errors, e.getMessage());
    } finally {
      // Runs after both the normal path and a caught failure, and logs only when the erasure
      // reports success.
      if (erasure.wasSuccessful()) {
        Debug.logInfo("Successfully submitted erasure received via forms interface (copy and delete): "+erasure);
      }
    }
  }

  /**
   * The message is stored under "_entry" so it shows against the entry rather than any field,
   * after any share-move error already there.
   */
  private static final void appendEntryError(GetPutProperty errors, String message) {
    String previous = errors.getProperty("_entry");
    // With "_entry" already set to "A" and message "B", the stored value becomes "A; B".
    errors.putProperty("_entry", previous == null ? message : previous + "; " + message);
  }

  @Override
  protected ValuesSink getValuesSink(final NewContentEntry entry, final boolean forSubmit,
      final String modifiedFieldName) {
    return new CopyAndDeleteEntrySourceNewEntryValuesSink(entry, forSubmit, modifiedFieldName);
  }

  /**
   * Moves each child of the original's share folder into the copy's share folder, creating that
   * folder first. It returns early when the original has no share. Any exception is logged and
   * written to "_entry".
   */
  private final void moveEntryShare(TractionId oldEntry, TractionId copiedEntry,
      GetPutProperty errors) {
    try {
      File oldShareFolder = oldEntry.getShare(ctx);
      try (FileRef oldShareRef = oldShareFolder.getFileRef()) {
        // The FileRef is closed by try-with-resources on every path, including this early return.
        if (!oldShareRef.exists()) {
          return; // Nothing to do here
        }
        // Attempt to create the destination share first; a failure only matters if the share
        // still doesn't exist afterwards
        File newShare = copiedEntry.getShare(ctx);
        Exception createFailed;
        try (FileRef newShareRef = newShare.getFileRef()) {
          newShareRef.mkdirs();
          // success
          createFailed = null;
        } catch (Exception e) {
          createFailed = e;
        }
        // The share is fetched again so that isValid reflects the state after the mkdirs attempt
        // rather than before it.
        newShare = copiedEntry.getShare(ctx);
        if (newShare.isValid()) {
          // Success, do the move
          String baseUri = copiedEntry.getShareURL(null);
          FileIterator children = oldShareFolder.getChildren();
          while (children.hasNext()) {
            File child = children.next();
            try (FileRef newChildRef = ctx.getJournal()
                .getFileRef(baseUri + child.getFilename())) {
              try (FileRef childRef = child.getFileRef()) {
                newChildRef.moveFrom(childRef);
              }
            }
          }
        } else {
          // Ok, error
          if (createFailed != null) {
            // The saved creation exception is rethrown so that the outer handler reports the real
            // cause.
            throw createFailed;
          } else {
            // Creation reported no error but the share still isn't there
            throw new TractionRuntimeException("Failed to create entry share folder for "+copiedEntry);
          }
        }
      }
    } catch (Exception e) {
      Debug.logWarning(e, "Unexpected error attempting to move entry share files from "+oldEntry+
          " to "+copiedEntry);
      // This replaces any earlier "_entry" value instead of appending to it.
      errors.putProperty("_entry", e.getMessage());
    }
  }
}
