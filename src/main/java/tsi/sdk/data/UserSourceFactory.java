/*
 * Builds UserSource instances for form definitions whose form properties name a target user
 * through "userid". getTargetNamedUserAccount resolves that id and accepts only named accounts.
 * createSource throws a ConfigurationException when no such account is found, and otherwise passes
 * the namespace from the factory's own configuration to the new source.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.Engine;
import core.traction.journal.atom.User_;

public final class UserSourceFactory extends DataSourceFactory
{
  /**
   * A missing "userid" falls back to the default given to loadInt; whichever user that id resolves
   * to is returned only if it is a named account, otherwise null.
   */
  public static User_ getTargetNamedUserAccount(GetProperty properties)
  {
    User_
    user = Engine.atoms.getUser(
      SimpleProperties.loadInt(
        properties, "userid", -101
      )
    );

    if ( user.isNamedAccount() ) {
      return( user );
    } else {
      return( null );
    }
  } // end of getTargetNamedUserAccount()

  public
  UserSourceFactory(Configuration config) {
    super(config);
  }

  @Override
  public final
  DataSource
  createSource(Context context, GetProperty config, FormDefinition definition)
  throws AuthenticationException, ConfigurationException {
    // The target user comes from the form definition's properties, not from the config argument.
    User_
    user = getTargetNamedUserAccount(definition.getFormProperties());
    if (user == null) {
      throw(
        new ConfigurationException(
          "No target user (or no valid target user) for this UserSourceFactory."
        )
      );
    } else {
      // The namespace is read from this factory's configuration and is null when absent.
      return(
        new UserSource(context,
                       this.getConfiguration(),
                       definition,
                       user,
                       SimpleProperties.loadString(getConfiguration(),
                                                   "namespace",
                                                   null))
      );
    }
  } // end of createSource

} /* end of class UserSourceFactory */
