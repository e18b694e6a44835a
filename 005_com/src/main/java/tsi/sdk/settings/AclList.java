/*
 * Setting that edits an access control list. The editor records the ACL type (default "server"),
 * the project and the context at init. Both process and modifyScope create an AclProperty of that
 * type, load it from the given properties, and delegate to its ACL editing interface.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Context;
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

  @Override
  public SettingEditor getEditor(SettingContainer container) {
    // A new editor is built for each call and initialized with the container, so its project and
    // context come from that container.
    Editor editor = new Editor();
    editor.init(this, container);
    return editor;
  }

  public static class Editor extends AbstractSettingEditor {
    protected Context context = null;
    protected String type = "server";
    protected Project project = null;

    /**
     * Init the Editor
     * 
     * @param setting
     * @param container
     */
    public void init(Setting setting, SettingContainer container) {
      super.init(setting);
      type = SimpleProperties.loadString(setting.getConfiguration(), "type", "server");
      project = container.getProject();
      context = container.getContext();
    }

    /**
     * Parse the ACL editing form component from the form into the store.
     * 
     * @param form
     *          source of edits
     * @param store
     *          destination of edits
     * 
     * @return true if there were no errors.
     */
    @Override
    public boolean process(GetProperty form, GetPutProperty store) {
      // The property is loaded from the submitted form so its editing interface matches the posted
      // values. Parsing reports problems into PropEditingErrors, and success means none were
      // recorded.
      AclProperty property = AclProperty.createInstance(type);
      property.loadInstance(form);

      AclPropertyInterface aclEdit = property.getAclEditingInterface();
      PropEditingErrors errors = new PropEditingErrors();

      aclEdit.parseFormComponent(form, store, errors);

      return !errors.hasErrors();
    }
    
    @Override
    public boolean modifyScope(Scope scope, GetProperty store) {
      boolean ret = super.modifyScope(scope, store);
      // The ACL variables are added only when the base editor succeeded, and here the property is
      // loaded from the stored values rather than a form.
      if (ret) {
        AclProperty property = AclProperty.createInstance(type);
        property.loadInstance(store);

        AclPropertyInterface aclEdit = property.getAclEditingInterface();
        aclEdit.modifyScope(scope, store);
      }

      return ret;
    }
  }
}
