/*
 * Supplies form field values read from the LDAP attributes of a principal and ignores every write.
 * getValues asks the HasLdapAttributes object, in one call, for the attributes named by the form's
 * field names, then copies each attribute that has values into the store. The draft, cleanup and
 * dependency methods return empty or null results.
 */
package tsi.sdk.data;

import com.bralatix.admin.ldap.HasLdapAttributes;
import com.bralatix.admin.ldap.LdapAttributes;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A special value source that uses data from an LDAP server.
 */
public class LdapSource extends AbstractDataSource {

	private final HasLdapAttributes ldap;

	public LdapSource(Context context, Configuration sourceFactoryConfig, FormDefinition definition, HasLdapAttributes ldap) {
		super(context, sourceFactoryConfig, definition);
		this.ldap = ldap;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public void getValues(Map<String, String> defaultValues, GetPutProperty store) {
		Collection<String> keys = this.getFieldNames();
		LdapAttributes attrs = this.ldap.getLdapAttributes(keys.toArray(new String[keys.size()]));
		// A null attribute set leaves the store untouched.
		if (attrs == null) {
			return;
		}
		// Multi-valued attributes are joined with ", ", so values A and B become "A, B". Keys for
		// which getProperties returns false are left unset, and defaultValues is never consulted.
		for (String key : keys) {
			ArrayList<String> list = new ArrayList<String>();
			if (attrs.getProperties(key, list)) {
				store.putProperty(
						key,
						StringUtil.join(
								list.toArray(new String[list.size()]),
								", "));
			}
		}
	}

	@Override
	public void setValues(GetProperty values, GetPutProperty errors) {
		// do nothing, read only
	}

	@Override
	public String getDraftDisplayTitle(GetProperty values) {
		return null;
	}

	@Override
	public PersonalDraftType getDraftType(GetProperty values) {
		return null;
	}

	@Override
	public void cleanupCanceled(GetProperty values) {
	}

	@Override
	public List<String> getTempFilePaths(GetProperty values) {
		return Collections.emptyList();
	}

	@Override
	public Map<String, Set<String>> getFieldValueDependencies() {
		return Collections.emptyMap();
	}

	@Override
	public Map<String, String> getUpdatedDependentValues(GetProperty currentValues, String modifiedKey) {
		return Collections.emptyMap();
	}

}
