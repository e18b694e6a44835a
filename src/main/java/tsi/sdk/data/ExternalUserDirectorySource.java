/*
 * Supplies form values for an external user principal without allowing any change: isReadOnly
 * returns true, setValues ignores its input, getValues copies an empty property set into the form
 * store, and no field has dependent values. The constructor rejects principals that are groups or
 * whose type is not external, so each instance wraps one external user.
 */
package tsi.sdk.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.Collections;
import java.util.Map;

/**
 * A read-only "user profile" DataSource for external user principals that
 * provides no fields to update.
 */
public final class ExternalUserDirectorySource extends AbstractDataSource {
	
	private final Principal userPrincipal;
	

	public ExternalUserDirectorySource(Context ctx, Configuration sourceFactoryConfig, FormDefinition formDef, Principal userPrincipal) {
		super(ctx, sourceFactoryConfig, formDef);
		
		// The group check runs first, so an external group fails with the "Not a user principal."
		// message.
		if (userPrincipal.isGroup()) {
			throw new IllegalArgumentException("Not a user principal.");
		}
		else if (!userPrincipal.getType().isExternal()) {
			throw new IllegalArgumentException("Not an externally defined principal.");
		}
		
		this.userPrincipal = userPrincipal;
	}

	@Override
	public final boolean isReadOnly() { 
		return true;
	}
	

	@Override
	public final void getValues(Map<String, String> formParameters, GetPutProperty formStore) {
		// Adds nothing to formStore, because getUserProfileFormValues returns an empty property
		// set.
		formStore.putAllProperties(getUserProfileFormValues());
	}

	// read-only: nothing to store
	@Override
	public final void setValues(GetProperty formValues, GetPutProperty errors) {}
	

	@Override
	public final Map<String, String> getUpdatedDependentValues(GetProperty formValues, String modifiedFieldName) {
		// nothing...
		return Collections.emptyMap();
	}
	
	
	private final GetProperty getUserProfileFormValues() {
		return SimpleProperties.emptyGetProperty();
	}

}
