/*
 * Stores routing rules for incoming mail entries as one serialized string. The editor's process
 * turns the posted text into a rule list and back before saving. modifyScope decodes the stored or
 * default text so templates get both the rule objects and their serialization.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;

import core.traction.sdk.mail.input.StandardMailEntryRoutingRule;

import java.util.List;

/**
 * Setting holding a serialized list of StandardMailEntryRoutingRules.
 */
public class StandardMailEntryRoutingRuleList extends Setting {

  @Override
  public SettingEditor getEditor(SettingContainer container) {
    Editor editor = new Editor();
    editor.init(this);
    return editor;
  }

  public static class Editor extends AbstractSettingEditor {

    public void init(Setting setting) {
      super.init(setting);
    }

    public boolean process(GetProperty form, GetPutProperty store) {
      // The null key reads this setting's own value from the form. When nothing is posted, the
      // stored rules stay as they are.
      String serialization = SimpleProperties.loadString(form, null, null);
      if (serialization == null) return true;

      // Decoding and then re-encoding means the store receives text in the form
      // ComplexPropertyList writes, not the raw posted string.
      List<StandardMailEntryRoutingRule> newRules =
        ComplexPropertyList.getListFromSerialization(serialization,
                                                     StandardMailEntryRoutingRule.class);
      SimpleProperties.saveString(store, null,
                                  ComplexPropertyList.getSerializationFromList(newRules));
      return true;
    }

    public boolean modifyScope(Scope scope, GetProperty store) {
      if (!super.modifyScope(scope, store)) return false;

      String currentValue = getCurrentValue(store);
      String defaultValue = getDefaultValue(store);

      List<StandardMailEntryRoutingRule> rules;
      // With no local value, the inherited default drives the rule list, and the usedefault flag
      // below reports this case to the template.
      if (currentValue == null) {
        rules = getListFromSerialization(defaultValue);
      } else {
        rules = getListFromSerialization(currentValue);
      }

      // Both a re-encoded string and the decoded list are published, giving a template the
      // individual rule fields as well as the whole list in the form that process accepts back.
      scope.setVariable("setting.value",
                        ComplexPropertyList.getSerializationFromList(rules));
      scope.setVariable("rules", rules);

      SimpleProperties.saveString(scope, "setting.default", defaultValue);
      SimpleProperties.saveBoolean(scope, "usedefault",
                                   currentValue == null);

      return true;
    }

    private List<StandardMailEntryRoutingRule> getListFromSerialization(String serialization) {
      return ComplexPropertyList.getListFromSerialization(serialization,
                                                          StandardMailEntryRoutingRule.class);
    }
  }

}
