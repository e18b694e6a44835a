/*
 * Exposes a user's LDAP attributes as read-only form values. getValues asks the wrapped
 * HasLdapAttributes for one attribute per form field name and stores each attribute's values,
 * joined with ", ", under that field name. setValues does nothing, and the source reports no field
 * dependencies and no dependent values.
 */
package tsi.sdk.data;

import com.bralatix.admin.ldap.HasLdapAttributes;
import com.bralatix.admin.ldap.LdapAttributes;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class LdapSource extends AbstractDataSource {

   private final HasLdapAttributes ldap;

   public LdapSource(Context context, Configuration sourceFactoryConfig,
         FormDefinition definition, HasLdapAttributes ldap) {
      super(context, sourceFactoryConfig, definition);
      this.ldap = ldap;
   }

   @Override
   public boolean isReadOnly() {
      return true;
   }

   @Override
   public void getValues(Map<String, String> defaultValues, GetPutProperty store) {
      final Collection<String> keys = getFieldNames();
      // All field names go into a single lookup; a null result means nothing is written and the
      // store keeps whatever it already held.
      final LdapAttributes attrs = ldap.getLdapAttributes(keys.toArray(new String[keys.size()]));

      // none?  skip
      if (attrs == null) {
         return;
      }

      for (String key : keys) {
         final ArrayList<String> list = new ArrayList<>();
         // The key is written only when getProperties returns true, so an absent attribute leaves
         // the field unset rather than empty; values "a" and "b" are stored as "a, b".
         if (attrs.getProperties(key, list)) {
            store.putProperty(key,
                  StringUtil.join(list.toArray(new String[list.size()]), ", "));
         }
      }
   }

   @Override
   public void setValues(GetProperty values, GetPutProperty errors) {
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
