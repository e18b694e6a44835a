/*
 * Wraps a NewEdit of an existing entry as a single-use property store. Reads and writes are
 * forwarded through delegate to a change tracker over the edit's properties. commitChanges copies
 * the tracked local changes into the edit and submits it. After any commit attempt, further puts
 * and commits throw IllegalStateException.
 */
package core.traction.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.props.ForwardingGetPutProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.GetPutPropertyChangeTracker;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.util.log.Debug;

import java.util.Objects;

public final class EditableEntryPropStore extends ForwardingGetPutProperty implements PropStore {
	public static final EditableEntryPropStore createInstance(Context context, TractionId id, boolean exact) throws AuthenticationException {
		return new EditableEntryPropStore(
				context.getSdkFactory()
					.createNewEntryEdit(id,
							NewContentEntry.ContentFormat.UNSPECIFIED,
							exact));
	}
	
	private final NewEdit edit;
	private final GetPutPropertyChangeTracker changes;
	/**
	 * Integer.MIN_VALUE marks the store as not yet committed; any other value blocks further
	 * changes.
	 */
	private int commitCode = Integer.MIN_VALUE;
	
	private EditableEntryPropStore(NewEdit edit) {
		this.edit = edit;
		this.changes = new GetPutPropertyChangeTracker(edit.getProperties());
	}
	
	
	@Override
	protected final GetPutProperty delegate() {
		return changes;
	}
	
	@Override
	public final String toString() {
		return "PropStore: " + edit + " changes {" + changes + "}";
	}
	
	@Override
	public final String getName() {
		String idStr = edit.getTractionId().getName();
		if (edit.isExact()) {
			return idStr + " (exact)";
		}
		return idStr;
	}
	
	@Override
	public final void putProperty(String name, String value) {
		checkNotCommitted();
		// A write equal to the current value (null-aware) is not recorded, so it cannot by itself
		// cause a submit.
		if (valueChanged(name, value)) {
			changes.putProperty(name, value);
		}
	}
	
	@Override
	public final int commitChanges(AdminRecord rec) {
		checkNotCommitted();
		int actualCommitCode = Integer.MIN_VALUE;
		try {
			actualCommitCode = commitChangesImpl();
		} finally {
			// If commitChangesImpl throws, the store is still marked committed with 1 before the
			// exception propagates.
			if (actualCommitCode == Integer.MIN_VALUE) {
				commitCode = 1;
			} else {
				commitCode = actualCommitCode;
			}
		}
		return commitCode;
	}
	
	private final void checkNotCommitted() {
		if (commitCode != Integer.MIN_VALUE) {
			throw new IllegalStateException("These changes have already been committed.");
		}
	}
	
	private final boolean valueChanged(String name, String value) {
		return !Objects.equals(value, getProperty(name));
	}
	
	private final int commitChangesImpl() {
		// Returns 0 without submitting when nothing changed or only edit_desc changed, 2 after a
		// successful submit, and 1 when submit fails with a caught exception.
		if (!hasChanges()) {
			return 0;
		}
		
		try {
			// Only the tracker's local changes are copied onto the edit's properties before
			// submitting.
			edit.getProperties().putAllProperties(changes.getLocals().toReadOnly());
			edit.submit();
			return 2;
		} catch (SubmitException | MessageException e) {
			Debug.logError(e, "Unexpected problem saving edit for updated entry properties via " + edit);
			return 1;
		}
	}
	
	private final boolean hasChanges() {
		return changes.hasChanges() && changes.getLocals().getPropertyNames().stream().anyMatch(name -> !"edit_desc".equals(name));
	}
}
