/*
 * Edits an access control list whose ACL type comes from the setting's "type" value, "server" when
 * not set. process and modifyScope each build a fresh AclProperty of that type, load it from the
 * given properties and hand the work to its editing interface.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PropEditingErrors;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;

import tsi.sdk.props.AclProperty;
import tsi.sdk.props.AclPropertyInterface;

public class AclList extends Setting {

   public static class Editor extends AbstractSettingEditor {
      protected final String type;

      protected final Project project;

      public Editor(SettingContainer container, Setting setting) {
         super(container, setting);

         type = SimpleProperties.loadString(setting.getConfiguration(), "type", "server");

         project = container.getProject();
      }

      @Override
      public boolean process(GetProperty form, GetPutProperty store) {

         // Built from the form so the editing interface parses the values just submitted.
         AclProperty in = AclProperty.createInstance(type);
         in.loadInstance(form);

         AclPropertyInterface aclEdit = in.getAclEditingInterface();
         PropEditingErrors errors = new PropEditingErrors();
         // Parse problems go into this local errors object, and the result is success only when it
         // holds none.
         aclEdit.parseFormComponent(form, store, errors);

         return !errors.hasErrors();
      }

      @Override
      public boolean modifyScope(Scope scope, GetProperty store) {
         // The ACL variables are added only after the base scope setup succeeds, using an ACL
         // loaded from the stored values.
         boolean ret = super.modifyScope(scope, store);
         if (ret) {
            AclProperty in = AclProperty.createInstance(type);
            in.loadInstance(store);

            AclPropertyInterface aclEdit = in.getAclEditingInterface();
            aclEdit.modifyScope(scope, store);
         }

         return ret;
      }
   }

   public AclList(Configuration config) {
      super(config);

   }

   @Override
   public SettingEditor getEditor(SettingContainer container) {
      return new Editor(container, this);
   }
}
