/*
 * A built-in principal type whose group factory always produces a NewProjectPlaceholderGroup; user
 * principals are refused outright.
 */
package tsi.sdk.admin.principal;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.UserDirectory;

public final class NewProjectPlaceholderGroupType extends BuiltInPrincipalType
{
    /**
     * Create a new instance from the supplied configuration.
     *
     * @param config
     *     the configuration.
     * @param parent
     *     the parent user directory.
     */
    public NewProjectPlaceholderGroupType(final Configuration config,
                                          final UserDirectory parent)
    {
        super(config, parent);
    }

    @Override
    protected final Principal createPrincipalForGroup(final Principal.ObjectType objectType,
                                                      final String id,
                                                      final String encoding)
    {
        // The object type is ignored. Every group request yields a placeholder built from this
        // type, the id and the encoding.
        return new NewProjectPlaceholderGroup(this, id, encoding);
    }

    @Override
    protected final Principal createPrincipalForUser(final Principal.ObjectType objectType,
                                                     final String id,
                                                     final String encoding)
    {
        // Because the method declares no checked exception, ConfigurationException must be
        // unchecked, so a user lookup against this type fails at run time.
        throw new ConfigurationException("Can't create placeholder group type user principal.");
    }
}
