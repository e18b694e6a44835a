/*
 * Resolves the User a tag refers to, first from the tag's own attributes and then from scope
 * variables whose names come from the tag's configuration. Both paths try id, principal encoding,
 * name and idOrName in that order, and the first source that yields a value decides which factory
 * method builds the user. Users the SDK reports as invalid are turned into null, so callers see
 * either a usable user or null.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public class UserTag extends AbstractUserTag
{
    /**
     * Attribute keys read by getUserFromProperties, in the order listed here.
     */
    public static final String ATTR_NAME = "name";
    public static final String ATTR_PRINCIPAL = "principal";
    public static final String ATTR_ID = "id";
    public static final String ATTR_ID_OR_NAME = "idOrName";

    /**
     * Configuration keys whose values are the names of scope variables, not the user data itself.
     */
    public static final String PROP_ID_VARIABLE_NAME = "id_variable";
    public static final String PROP_PRINCIPAL_VARIABLE_NAME = "principal_variable";
    public static final String PROP_NAME_VARIABLE_NAME = "name_variable";
    public static final String PROP_NAME_ID_OR_VARIABLE_NAME = "idOrName_variable";

    /**
     * Variables are consulted only when the attributes produce null, which includes an attribute
     * that built an invalid user. The final invalidToNull covers the variable path, which does no
     * such check itself.
     */
    public static final User getUserFromAttributes(Tag tag, Scope scope)
    {
        User user = getUserFromProperties(scope.getContext(), tag.getAttributesAsGetProperty(scope));
        if (user == null)
            user = getUserFromVariable(tag, scope);
        return HasBasicProperties.invalidToNull(user);
    }

    /**
     * The first configured variable that holds a value decides the result, even if later variables
     * are also set.
     */
    public static final User getUserFromVariable(Tag tag, Scope scope)
    {
        Configuration tagConfig = tag.getConfiguration();
        Context context = scope.getContext();

        String varName = SimpleProperties.loadString(tagConfig, PROP_ID_VARIABLE_NAME, null);
        String id = null;
        if (varName != null)
            id = SimpleProperties.loadString(scope, varName);
        if (id != null)
            return context.getSdkFactory().createUser(NativeTypeConversion.string2int(id, -1));

        String principalEncoding = null;
        varName = SimpleProperties.loadString(tagConfig, PROP_PRINCIPAL_VARIABLE_NAME);
        if (varName != null)
            principalEncoding = SimpleProperties.loadString(scope, varName);

        if (principalEncoding != null)
            return context.getSdkFactory().createUserFromPrincipalEncoding(principalEncoding);

        String name = null;
        varName = SimpleProperties.loadString(tagConfig, PROP_NAME_VARIABLE_NAME);
        if (varName != null)
            name = SimpleProperties.loadString(scope, varName, scope.getCurrentUser().getName());
        if (name != null)
            return context.getSdkFactory().createUser(name);

        String idOrName = null;
        varName = SimpleProperties.loadString(tagConfig, PROP_NAME_ID_OR_VARIABLE_NAME);
        if (varName != null)
            idOrName = SimpleProperties.loadString(scope, varName, scope.getCurrentUser().getName());
        if (idOrName != null)
            return context.getSdkFactory().createUserFromIdOrName(idOrName);

        return null;
    }

    /**
     * The first attribute present ends the search: if it builds an invalid user, null is returned
     * without trying the remaining attributes.
     */
    public static final User getUserFromProperties(Context context, GetProperty get)
    {
        String id = SimpleProperties.loadString(get, ATTR_ID);
        if (id != null)
            return HasBasicProperties.invalidToNull(context.getSdkFactory().createUser(NativeTypeConversion.string2int(id, -1)));

        String principalEncoding = SimpleProperties.loadString(get, ATTR_PRINCIPAL);
        if (principalEncoding != null)
            return HasBasicProperties.invalidToNull(context.getSdkFactory().createUserFromPrincipalEncoding(principalEncoding));

        String name = SimpleProperties.loadString(get, ATTR_NAME);
        if (name != null)
            return HasBasicProperties.invalidToNull(context.getSdkFactory().createUser(name));

        String idOrName = SimpleProperties.loadString(get, ATTR_ID_OR_NAME);
        if (idOrName != null)
            return HasBasicProperties.invalidToNull(context.getSdkFactory().createUserFromIdOrName(idOrName));

        return null;
    }

    /**
     * Resolves the user from this tag's attributes, falling back to the configured variables.
     */
    @Override
    protected User getUser(Scope scope)
    {
        // Passes this tag, so its attributes and configuration drive the lookup.
        return getUserFromAttributes(this, scope);
    }
}
