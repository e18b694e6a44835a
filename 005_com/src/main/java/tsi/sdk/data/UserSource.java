/*
 * Reads and writes one user's profile settings within a single property namespace, using a form
 * definition to decide which keys are involved. getValues copies the current settings into the
 * form's store, and setValues checks the caller's user-admin rights on the edited user before
 * writing the submitted values back and committing them. The edited user and the namespace are
 * fixed at construction, and every instance reports the same profile draft type.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PropStore;

import core.traction.journal.atom.User_;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class UserSource extends AbstractDataSource {
	/**
	 * A single draft type that all instances share; getDraftType returns it no matter what values
	 * are passed.
	 */
	private static final PersonalDraftType USER_PROFILE_DRAFT_TYPE = new PersonalDraftType() {
		@Override public String getType() { return "profile"; }
		@Override public String getSubType() { return "normal"; }
	};
	private final User_ editUser;
	private final String namespace;

	public UserSource(Context context, Configuration sourceFactoryConfig,
			FormDefinition definition, User_ editUser, String namespace) {
		super(context, sourceFactoryConfig, definition);
		this.editUser = editUser;
		this.namespace = namespace;
	}

	@Override public void getValues(Map<String, String> defaultValues, GetPutProperty store) {
		// Reads through the properties-with-defaults view, and copies only the keys named by
		// getFieldNames, so other keys in the namespace never reach the store.
		GetProperty configUser = editUser.getUserDataInterpreter().getPropertiesWithDefaults().getNamespace(namespace);
		for (String key : getFieldNames())
			store.putProperty(key, configUser.getProperty(key));
	}

	@Override public void setValues(GetProperty values, GetPutProperty errors) {
		try {
			// The permission check runs before the store is opened for writing, so a caller
			// without admin rights over editUser writes nothing; the checked exception is rethrown
			// unchecked because this method declares none.
			context.getSecurityManager().checkUserAdminX(editUser);
		} catch (AuthenticationException ae) {
			throw new TractionRuntimeException(ae);
		}
		PropStore configUser = editUser.getUserDataInterpreter().getPropStoreForReadWrite(context.getUserContext()).getNamespace(namespace);
		for (String key : getFieldNames())
			configUser.putProperty(key, values.getProperty(key));
		// The values put above are committed together in this one call, recorded with an admin
		// record from the SDK factory.
		configUser.commitChanges(context.getSdkFactory().createAdminRecord());
	}

	/**
	 * No field depends on another, so getUpdatedDependentValues likewise has nothing to recompute.
	 */
	@Override public Map<String, Set<String>> getFieldValueDependencies() { return Collections.emptyMap(); }

	@Override public Map<String, String> getUpdatedDependentValues(
			GetProperty currentValues, String modifiedKey) { return Collections.emptyMap(); }

	@Override public String getDraftDisplayTitle(GetProperty values) {
		// The title names the user being edited, not the user doing the editing.
		return i18n.core("usetup_personalinfo_user_profile_heading") + ": " + editUser.getDisplayName();
	}

	@Override public PersonalDraftType getDraftType(GetProperty values) { return USER_PROFILE_DRAFT_TYPE; }

	@Override public void cleanupCanceled(GetProperty values) {
		// Nothing to clean up.
	}
}
