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

/** 
 * An entry form source that copies a template entry to a new entry and then erases the template entry
 *
 */
public final class CopyAndDeleteEntrySource extends EntrySource {
	
	/**
	 * Builds the content left in place of the erased template: a token naming the copy's fqid, so
	 * the erased entry can point readers to the copy.
	 */
	private static final String getForwardToCopiedEntryToken(TractionId id) {
		return "[[ /token excise_copy_forward fqid='" + id.getFqid() + "' ]]";
	}

	//##############################################################
	// nested types
	//##############################################################
	
	/**
	 * Intentional no-op override
	 */
	private final class CopyAndDeleteEntrySourceNewEntryValuesSink extends EntrySourceNewEntryValuesSink {
		
		private CopyAndDeleteEntrySourceNewEntryValuesSink(NewContentEntry entry, boolean forSubmit, String modifiedKey) {
			super(entry, forSubmit, modifiedKey);
		}
		
		/**
		 * Does nothing on finish, so the base sink's finishing step never runs for this source.
		 */
		@Override
		public void finish(Set<String> fieldNames, GetProperty values) {
			// no-op
		}
		
	}
	
	//##############################################################
	// methods
	//##############################################################

	public CopyAndDeleteEntrySource(Context context, Configuration sourceConfig, FormDefinition form,
		GetProperty config, Parameters params) {
		super(context, sourceConfig, form, config, params);
	}

	/**
	 * Always a plain submit, whatever the entry or values.
	 */
	@Override
	protected SubmitStrategy getSubmitStrategy(NewContentEntry entry, GetProperty values) {
		return SubmitStrategy.PLAIN_SUBMIT;
	}
	
	@Override
	protected final void onSuccessfulSubmission(GetProperty values, NewContentEntry entry, GetPutProperty errors) {
		// The base handling runs first; the share move and erasure below come after it and use the
		// template id and the id of the newly submitted record.
		super.onSuccessfulSubmission(values, entry, errors);

		// Order matters: the share files are moved before the template is erased, so they are read
		// from the old entry while it still exists.
		TractionId oldId = operation.getTemplate().getId();
		TractionId newId = entry.getNewRecordId();

		// move share
		moveEntryShare(oldId, newId, errors);
		// erase old entry and forward to copied entry
		eraseOldEntry(oldId, newId, errors);
	}
	
	private final void eraseOldEntry(TractionId oldId, TractionId newId, GetPutProperty errors) {
		NewErasure erasure = null;
		try {
			// If the erasure cannot be created, the template is left as it is; a warning is logged
			// and an error is written to errors.
			erasure = context.getSdkFactory().createNewErasure(oldId.getProject(), context);
		} catch (AuthenticationException e1) {
			Debug.logWarning(e1, "Unexpected error attempting to erase " + oldId);
			Object previous = errors.getProperty("_entry");
			errors.putProperty("_entry", previous == null ? e1.getMessage() : previous + "; " + e1.getMessage());
			return; // unable to do erasure
		}
		try {
			// Every version of the template is erased and its content is replaced by the forward
			// token in a single submit.
			erasure.eraseAllVersions(oldId);
			erasure.setContent(getForwardToCopiedEntryToken(newId));
			erasure.submit();
		} catch(AuthenticationException | SubmitException | TractionRuntimeException e) {
			Debug.logWarning(e, "Unexpected error attempting to erase " + oldId);
			// this normally doesn't produce any output so we need to note it
			Object previous = errors.getProperty("_entry");
			errors.putProperty("_entry", previous == null ? e.getMessage() : previous + "; " + e.getMessage());
		} finally {
			// Only a successful submit is logged here; failures were already logged and recorded
			// under "_entry" above.
			if (erasure.wasSuccessful()) {
				Debug.logInfo("Successfully submitted erasure received via forms interface (copy and delete): " + erasure);
			}
		}
	}
	
	//##############################################################
	// methods - Value Sink Customization
	//##############################################################

	@Override
	protected ValuesSink getValuesSink(NewContentEntry entry, boolean forSubmit, String modifiedFieldName) {
		return new CopyAndDeleteEntrySourceNewEntryValuesSink(entry, forSubmit, modifiedFieldName);
	}

	//##############################################################
	// methods - Attachment/Shared File Support
	//##############################################################

	/**
	 * Attempts to move all attachments from the old entry's share folder into the
	 * new entry's share folder.
	 * 
	 * Attachments that don't move successfully are left behind; any failure is
	 * logged and noted in the errors.
	 */
	private final void moveEntryShare(TractionId oldId, TractionId newId, GetPutProperty errors) {		
		try {
		// Any exception from here on, including the one rethrown from folder creation, lands in
		// the outer catch and is recorded under "_entry" instead of being thrown.
		File oldShareFolder = oldId.getShare(context);
		// prevents move if share folder doesn't actually exist
		try (FileRef oldShareRef = oldShareFolder.getFileRef()) {
			if (!oldShareRef.exists()) {
				return; // nothing to move!
			}

			// create new folder to guarantee it can exist, catch already-exists exception, fetch
			// reference, and continue
			Exception createFailed = null;
			// mkdirs may fail when the folder already exists, so that failure is kept and rethrown
			// only if the share is still not valid after a fresh lookup.
			File newShare = newId.getShare(context);
			try (FileRef newShareRef = newShare.getFileRef()) {
				newShareRef.mkdirs();
			} catch (Exception e) {
				createFailed = e;
			}
			// The share is looked up again so that validity reflects the folder created just
			// above.
			newShare = newId.getShare(context);
			if (!newShare.isValid()) {
				if (createFailed != null) {
					// throw it
					throw createFailed;
				} else {
					throw new TractionRuntimeException("Failed to create entry share folder for " + newId);
				}
			}

			// Each child is moved to this base URL plus its own file name, so names are kept flat
			// under the new share.
			String baseUri = newId.getShareURL(null);

			// note: we're partially allowing success here by not
			// forcing the deletion of files or root folder, which will
			// remain if not explicitly moved successfully
			FileIterator children = oldShareFolder.getChildren();
			while (children.hasNext()) {

				File child = children.next();

				// prep targets
				try (
						FileRef newChildRef = context.getJournal().getFileRef(baseUri + child.getFilename(), context);
						FileRef childRef = child.getFileRef()) {
					// A failed move throws out of the loop; children already moved stay moved and
					// the rest remain in the old share.
					newChildRef.moveFrom(childRef);
				}
			}
			}
		} catch(Exception e) {
			Debug.logWarning(e, "Unexpected error attempting to move entry share files from " + oldId + " to " + newId);
			// note this in properties because it normally doesn't produce output on the screen
			errors.putProperty("_entry", e.getMessage());
		}
	}
}
