/*
 * Builds the read-only profile source for the user account named in the form's properties. Any
 * missing link in that chain (no account, no principal, or a principal that is not externally
 * defined) makes createSource return null instead of throwing, so callers must handle a null
 * source.
 */
package tsi.sdk.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import core.traction.journal.atom.User_;

/**
 * Creates a read-only data source implementation of an externally defined
 * user profile.
 *
 * @see ExternalUserDirectorySource
 */
public final class ExternalUserDirectorySourceFactory
    extends DataSourceFactory
{
  @Override
  public final ExternalUserDirectorySource createSource(final Context context,
                                                        final GetProperty config,
                                                        final FormDefinition definition)
  {
    // The target account comes from the form definition's properties; the config argument is not
    // consulted.
    final User_ user = UserSourceFactory.getTargetNamedUserAccount(definition.getFormProperties());
    if (user == null)
      return null;

    final Principal userPrincipal = user.getPrincipalImpl();
    if (userPrincipal == null)
      return null;

    // An external group principal still passes this check and reaches the constructor, which
    // throws IllegalArgumentException for groups.
    if (userPrincipal.getType().isExternal())
      return new ExternalUserDirectorySource(context,
                                             getConfiguration(),
                                             definition,
                                             userPrincipal);
    // else
    return null;
  }
}
