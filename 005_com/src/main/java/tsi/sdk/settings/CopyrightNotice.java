package tsi.sdk.settings;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.TextArea;

import core.traction.journal.atom.data.ServerDataInterpreter;

import java.text.MessageFormat;

/**
 * A text area that changes the description for the value to reflect the current copyright year
 * and range.
 * 
 *
 */
public class CopyrightNotice extends TextArea {

	@Override
	public SettingEditor getEditor(SettingContainer container) {
		CopyrightNotice.Editor ret = new CopyrightNotice.Editor();
		ret.init(this);
		return ret;
	}

	public class Editor extends TextArea.Editor {
		@Override public boolean modifyScope(Scope scope, GetProperty store) {
			boolean ret = super.modifyScope(scope, store);
			// The description is only rewritten when the parent editor accepted the scope; the
			// parent's result is returned unchanged either way.
			if (ret) {
				// A description already placed in the scope wins; otherwise the setting's own desc
				// is used as the pattern.
				String newDesc = SimpleProperties.loadString(scope, "setting.description", desc);
				if (newDesc != null) {
					SimpleProperties.saveString(scope, "setting.description",
							MessageFormat.format(newDesc, ServerDataInterpreter.getCopyrightYear(), ServerDataInterpreter.getCopyrightRange()));
				}
			}

			return ret;
		}
	}
}
