/*
 * Resolves a user for a tag and makes that user the scope's current user. The lookup tries the
 * tag's own id, principal and name attributes first. It then tries scope variables whose names
 * come from the tag configuration. Only a user whose isValid holds is returned. Subclasses can
 * change the lookup by overriding getUser.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import core.traction.Engine;

import tsi.sdk.admin.principal.Principal_;

public class UserTag extends BooleanScopeTag
{

	public UserTag(Configuration config) {
		super(config);
	}
	public static final String PROP_ID_VARIABLE_NAME = "id_variable";
	public static final String PROP_PRINCIPAL_VARIABLE_NAME = "principal_variable";
	public static final String PROP_NAME_VARIABLE_NAME = "name_variable";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_PRINCIPAL = "principal";
	public static final String ATTR_ID = "id";

	/**
	 * A null from the attribute lookup falls through to the variable lookup. That null can mean no
	 * attribute was set or that the user found was invalid.
	 */
	public static final User getUserFromAttributes(Tag tag, Scope scope)
	{
		User user = getUserFromProperties(getAttributesAsGetProperty(tag, scope));
		if(user == null) {
			user = getUserFromVariable(tag, scope);
		}
		// The variable path returns users unchecked, so validity is enforced here.
		return validOrNullOnly(user);
	}

	public static final User validOrNullOnly(User user)
	{
		if(user == null || user.isValid() == false) return null;
		return user;
	}

	public static final User getUserFromVariable(Tag tag, Scope scope)
	{
		//Look up the user from scope variables named in the tag configuration: id, then principal, then name
		Configuration tagConfig = tag.getConfiguration();
		//Get the variable name to check
		String varName = SimpleProperties.loadString(tagConfig, PROP_ID_VARIABLE_NAME, null);
		String id = null;
		if(varName != null) {
			id = SimpleProperties.loadString(scope, varName, null);
		}
		// The first configured variable that has a value decides the result. A non-numeric id
		// becomes -1 before the lookup, and the principal and name variables are then not tried.
		if(id != null) {
			return Engine.atoms.getUser(NativeTypeConversion.string2int(id, -1));
		}
		varName = SimpleProperties.loadString(tagConfig, PROP_PRINCIPAL_VARIABLE_NAME, null);
		String principal = null;
		if(varName != null) {
			principal = SimpleProperties.loadString(scope, varName, null);
		}
		if(principal != null) {
			// A principal text that cannot be built ends the lookup with null; the name variable
			// is not tried.
			Principal created = Principal_.create(null, principal);
			if(created == null) {
				return null;
			}
			return Engine.atoms.getUser(created.getEncoding());
		}
		varName = SimpleProperties.loadString(tagConfig, PROP_NAME_VARIABLE_NAME, null);
		String name = null;
		if(varName != null) {
			// If the name variable is configured but has no value in scope, the current user's
			// name is used instead.
			name = SimpleProperties.loadString(scope, varName, scope.getCurrentUser().getName());//The name load has a default so see if provided
		}
		if(name != null) {
			return Engine.atoms.getUser(name);
		}
		return null;
	}

	public static final User getUserFromProperties(GetProperty get)
	{
		// Once an attribute is present, the search stops at that step, even if the user it finds
		// is invalid.
		String id = SimpleProperties.loadString(get, ATTR_ID, null);
		if(id != null) {
			return validOrNullOnly(Engine.atoms.getUser(NativeTypeConversion.string2int(id, -1)));
		}
		String principalEncoding = SimpleProperties.loadString(get, ATTR_PRINCIPAL, null);
		if(principalEncoding != null) {
			Principal principal = Principal_.create(null, principalEncoding);
			if(principal == null) {
				return null;
			}
			return validOrNullOnly(principal.getTractionUser());
		}
		String name = SimpleProperties.loadString(get, ATTR_NAME, null);
		if(name != null) {
			return validOrNullOnly(Engine.atoms.getUser(name));
		}
		return null;
	}


	@Override
	public final boolean isTrue(Scope scope)
	{
		User user = getUser(scope);
		if(user != null)
		{
			// Later getCurrentUser calls on this scope see the found user.
			scope.setCurrentUser(user);
			return true;
		}
		else
		{
			return false;
		}
	}

	protected User getUser(Scope scope) {
		return getUserFromAttributes(this, scope);
	}
}
