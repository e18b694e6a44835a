/*
 * Form data source that reads and writes one user's settings in a single namespace of that user's
 * data properties. getValues copies each form field name from that namespace, with defaults
 * applied, into the given store. setValues first requires user-admin rights over the target user,
 * then copies each field into a read-write store and commits with an admin record. No field
 * depends on another.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PropStore;

import core.traction.journal.atom.User_;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class
UserSource
extends AbstractDataSource {

  /**
   * Target user whose data is read and written; the factory only supplies named accounts.
   */
  private final
  User_
  editUser;

  /**
   * Namespace within the user's data properties; the factory passes null when its configuration
   * has none.
   */
  private final
  String
  namespace;

  public
  UserSource(Context context,
             Configuration sourceFactoryConfig,
             FormDefinition definition,
             User_ editUser,
             String namespace) {
    super(context, sourceFactoryConfig, definition);
    this.editUser = editUser;
    this.namespace = namespace;
  }

  @Override
  public void
  getValues(Map<String, String> defaultValues, GetPutProperty store)
  {
    // Reads the view with defaults applied, so keys the user never set still yield their default
    // values.
    GetProperty
    configUser = this.editUser.getUserDataInterpreter()
      .getPropertiesWithDefaults()
      .getNamespace(this.namespace);
    for (String key : this.getFieldNames()) {
      // Copy values over.
      store.putProperty(key, configUser.getProperty(key));
    }
  } // end of getValues()

  @Override
  public void
  setValues(GetProperty values, GetPutProperty errors)
  {
    try {
      // The permission check runs before any write; its checked exception is rethrown unchecked.
      this.ctx.getSecurityManager().checkUserAdminX(this.editUser);
    } catch (AuthenticationException ae) {
      throw new TractionRuntimeException(ae);
    }
    PropStore
    configUser = this.editUser.getUserDataInterpreter()
    .getPropStoreForReadWrite(this.ctx.getUserContext())
    .getNamespace(this.namespace);
    for (String key : this.getFieldNames()) {
      // Copy values over.
      configUser.putProperty(key, values.getProperty(key));
    }
    // The writes made in the loop are committed together, recorded with an admin record from the
    // SDK factory.
    configUser.commitChanges(this.ctx.getSdkFactory().createAdminRecord());
  } // end of setValues()

  @Override
  public Map<String, Set<String>>
  getFieldValueDependencies()
  {
    // Empty maps: no field depends on another, so changing one never updates others.
    return( Collections.emptyMap() );
  }

  @Override
  public Map<String, String>
  getUpdatedDependentValues(GetProperty currentValues,String modifiedKey)
  {
    return( Collections.emptyMap() );
  }

} /* end of class UserSource */
