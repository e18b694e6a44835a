/*
 * Principal type for placeholder groups: group requests build a NewProjectPlaceholderGroup, and
 * any user request throws a ConfigurationException.
 */
package tsi.sdk.admin.principal;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.admin.Principal;

public class NewProjectPlaceholderGroupType extends BuiltInPrincipalType {

    @Override
    protected Principal createPrincipalForGroup(Principal.ObjectType objectType, String id, String encoding) {
        return new NewProjectPlaceholderGroup(this, id, encoding);
    }

    @Override
    protected Principal createPrincipalForUser(Principal.ObjectType objectType, String id, String encoding) {
        throw new ConfigurationException("Can't create placeholder group type user principal.");
    }

}
