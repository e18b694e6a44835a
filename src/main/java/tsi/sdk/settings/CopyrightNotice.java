package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.TextArea;

import core.traction.journal.atom.data.ServerDataInterpreter;

import java.text.MessageFormat;

/**Fills the copyright year and range into the setting description. */
public class CopyrightNotice extends TextArea {
	
	protected static class Editor extends TextArea.Editor {

		public Editor(SettingContainer container, Setting setting) {
			super(container, setting);
		}
		
		@Override
		protected String getDescription(Scope scope) {
			String newDesc = super.getDescription(scope);
			if (newDesc != null) {
				// The formatted text is written into the scope under the description key, and null
				// is returned, so the description reaches the page through the scope rather than
				// through the return value.
				SimpleProperties.saveString(scope, "setting.description",
						MessageFormat.format(newDesc, ServerDataInterpreter.getCopyrightYear(), ServerDataInterpreter.getCopyrightRange()));
			}
			return null;
		}
		
	}

	public CopyrightNotice(Configuration config) {
		super(config);
	}
	
	@Override
	public SettingEditor getEditor(SettingContainer container) {
		return new Editor(container, this);
	}

}
