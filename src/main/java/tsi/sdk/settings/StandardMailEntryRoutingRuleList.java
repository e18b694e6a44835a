/*
 * A setting whose value is a serialized list of mail entry routing rules. process parses the
 * posted serialization into rule objects and stores the re-serialized list under the setting's own
 * key. modifyScope parses the stored value, or the default when nothing is stored, and exposes
 * both the rule objects and their serialization to the scope.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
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

public class StandardMailEntryRoutingRuleList extends Setting {

	
	public static class Editor extends AbstractSettingEditor {
		
		public Editor(SettingContainer container, Setting setting) {
			super(container, setting);
		}
		
		@Override
		public boolean process(GetProperty form, GetPutProperty store) {
			
			// The null key reads the value of the setting itself within the form namespace handed
			// to the editor.
			String serialization = SimpleProperties.loadString(form, null, null);
			if (serialization == null) {
				// Nothing was submitted for this setting
				return true;
			}
			
			// The posted text is parsed and written back through getSerializationFromList, so the
			// store holds the serializer's output rather than the raw form text.
			List<StandardMailEntryRoutingRule> newRules = ComplexPropertyList.getListFromSerialization(serialization, StandardMailEntryRoutingRule.class);
			
			SimpleProperties.saveString(store, null, ComplexPropertyList.getSerializationFromList(newRules));
			return true;
		}

		@Override
		public boolean modifyScope(Scope scope, GetProperty store) {
			if (!super.modifyScope(scope, store)) {
				return false;
			}
			
			final String currentValue = getCurrentValue(store);
			final String defaultValue = getDefaultValue(store);
			
			final List<StandardMailEntryRoutingRule> rules;
			// With no stored value the default rules are shown, and "usedefault" below is set to
			// true.
			if (currentValue == null) {
				rules = getListFromSerialization(defaultValue);
			} else {
				rules = getListFromSerialization(currentValue);
			}
			
			// "setting.value" holds the serialization of whichever list is shown, so it equals the
			// default's serialization when no value is stored.
			scope.setVariable("setting.value", ComplexPropertyList.getSerializationFromList(rules));
			scope.setVariable("rules", rules);
			SimpleProperties.saveString(scope, "setting.default", defaultValue);
			SimpleProperties.saveBoolean(scope, "usedefault", currentValue == null);
			
			return true;
		}
		
		private List<StandardMailEntryRoutingRule> getListFromSerialization(String serialization) {
			return ComplexPropertyList.getListFromSerialization(serialization, StandardMailEntryRoutingRule.class);
		}
	}
	
	public StandardMailEntryRoutingRuleList(Configuration config) {
		super(config);
	}

	@Override
	public SettingEditor getEditor(SettingContainer container) {
		return new Editor(container, this);
	}

}
