/*
 * Stores an entry's initial title and body as one text value and splits that value back into its
 * two parts for display. The nested editor's process joins the form's "title" and "body" fields
 * with a blank line between them. It clears the value instead when the default is requested or
 * either field is missing. Its modifyScope does the reverse: it splits the stored setting value at
 * its first blank line and exposes the two halves to the template as "entryTitle" and "entryBody".
 * The outer class only hands out this editor.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.settings.TextArea;

/**
 * An editor for information that can be used to define the initial content of
 * an entry with. In addition to the expected editor scope variables (from
 * {@link com.bralatix.settings.TextArea}) they will also have the following set
 * <ul>
 * <li>'entryTitle'</li>
 * <li>'entryBody'</li>
 * </ul>
 */
public class InitialEntryContent extends com.bralatix.settings.TextArea {

	public static class Editor extends com.bralatix.settings.TextArea.Editor {

		public Editor(SettingContainer container, Setting setting) {
			super(container, setting);
		}

		@Override
		public boolean process(GetProperty form, GetPutProperty store) {
			// When "usedefault" is set, the stored value is cleared to null so the default
			// applies, whatever the title and body fields hold.
			if (SimpleProperties.loadBoolean(form, "usedefault", false)) {
				SimpleProperties.saveString(store, null, null);
			} else {
				String title = SimpleProperties.loadString(form, "title", null);
				String body = SimpleProperties.loadString(form, "body", null);
				// Both fields must be present: title "Hi" and body "Text" store "Hi\n\nText",
				// while a missing field clears the value.
				if (title != null && body != null) {
					SimpleProperties.saveString(store, null, title + "\n\n" + body);
				} else {
					SimpleProperties.saveString(store, null, null);
				}
			}

			return true;
		}

		@Override
		public boolean modifyScope(Scope scope, GetProperty store) {
			if (!super.modifyScope(scope, store)) {
				return false;
			}

			// Reads the value that the superclass placed in scope; it falls back to an empty
			// string so indexOf below never sees null.
			String contentValue = SimpleProperties.loadString(scope, "setting.value", "");
			int firstItemBreakIndex = contentValue.indexOf("\n\n");
			String title;
			String body;

			// With no blank line the whole value becomes the title and the body is empty. Only the
			// first blank line splits: for "A\n\nB\n\nC" the break is at index 1 and the title is
			// "A".
			if (firstItemBreakIndex == -1) {
				title = contentValue;
				body = "";
			} else {
				title = StringUtil.getTrimmedSubstring(contentValue, 0, firstItemBreakIndex);
				body = StringUtil.getTrimmedSubstring(contentValue, firstItemBreakIndex);
			}

			SimpleProperties.saveString(scope, "entryTitle", title);
			SimpleProperties.saveString(scope, "entryBody", body);

			return true;
		}
	}

	public InitialEntryContent(Configuration config) {
		super(config);
	}

	@Override
	public SettingEditor getEditor(SettingContainer container) {
		return new Editor(container, this);
	}

}
