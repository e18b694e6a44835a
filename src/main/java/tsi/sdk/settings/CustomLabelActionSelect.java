/*
 * A multi-select setting for choosing which custom label actions are active. getEditor offers,
 * only when a current database exists, each active action of its journal, with the action id as
 * value and the name as label. The editor works on a per-user action set when the container has a
 * user and on a server-wide set otherwise: process renames the form fields to the set's property
 * names, loads the set, swaps in the defaults when asked and saves it, while the selection and
 * use-default queries load the same kind of set from the store.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.settings.Select;

import core.traction.Engine;
import core.traction.sdk.CustomLabelActionSet_;
import core.traction.sdk.CustomLabelAction_;
import core.traction.sdk.UserCustomLabelActionSet_;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tsi.admin.DbList;
import tsi.admin.ServerAdmin;

public class CustomLabelActionSelect extends Select
{
	public static final class Editor extends MultiSelectEditor {

		private final User containerUser;

		public Editor(SettingContainer container, Setting setting) {
			super(container, setting);
			containerUser = container.getUser();
		}

		/*
		 * Editing
		 */

		@Override
		public boolean process(GetProperty form, GetPutProperty store) {
			// The setting's own value becomes "active", the "unused" field becomes "inactive", and
			// "usedefault" is kept under its own name.
			form = getFormDataTranslation(form);
			boolean useDefault = SimpleProperties.loadBoolean(form, "usedefault", false);
			ComplexProperty val;
			if (containerUser != null) {
				UserCustomLabelActionSet_ set = new UserCustomLabelActionSet_();
				// A set that fails to load fails the whole setting, even when the defaults were
				// requested.
				if (!set.loadInstance(form)) {
					return false;
				}
				if (useDefault) {
					// Choosing the default replaces the loaded set entirely instead of merging
					// with it.
					set = UserCustomLabelActionSet_.getDefaultUserCustomLabelActionSet();
				}
				val = set;
			} else {
				// At server level, a form with neither active nor inactive values saves nothing
				// and still reports success; the per-user branch has no such check.
				if (SimpleProperties.loadString(form, "active", null) == null
						&& SimpleProperties.loadString(form, "inactive", null) == null) {
					return true;
				}
				CustomLabelActionSet_ set = new CustomLabelActionSet_();
				if (!set.loadInstance(form)) {
					return false;
				}
				if (useDefault) {
					set = CustomLabelActionSet_.getDefaultActionSet();
				}
				val = set;
			}

			val.saveInstance(store);

			return true;
		}

		@Override
		protected List<String> getSelectedValues(GetProperty store) {
			if (containerUser != null) {
				UserCustomLabelActionSet_ set = new UserCustomLabelActionSet_();
				set.loadInstance(store);
				return new ArrayList <>(set.getActiveActionIds());
			} else {
				CustomLabelActionSet_ set = new CustomLabelActionSet_();
				set.loadInstance(store);
				return new ArrayList <>(set.getActiveActionIds());
			}
		}
		
		@Override
		protected String getSelectedValue(GetProperty store) {
			// The active ids are joined with commas, e.g. ids 3 and 7 give "3,7".
			return StringUtil.join(getSelectedValues(store), ",");
		}

		@Override
		protected boolean useDefault(GetProperty store) {
			if (containerUser != null) {
				UserCustomLabelActionSet_ set = new UserCustomLabelActionSet_();
				set.loadInstance(store);
				return set.isServerDefaults();
			} else {
				CustomLabelActionSet_ set = new CustomLabelActionSet_();
				set.loadInstance(store);
				return set.isServerDefaults();
			}
		}

		/**We translate the data to a form usable elsewhere,
		 * and decouple the form names from the property names.*/
		private GetProperty getFormDataTranslation (GetProperty form) {
			HashMap<String, String> map = new HashMap<>();
			map.put("active", SimpleProperties.loadString(form, null, null));
			map.put("inactive", SimpleProperties.loadString(form, "unused", null));
			map.put("usedefault", SimpleProperties.loadString(form, "usedefault", null));
			return SimpleProperties.asGetProperty(map);
		}
	}

	public CustomLabelActionSelect(Configuration config)
	{
		super(config);
	}

	@Override
	public SettingEditor getEditor(SettingContainer container)
	{
		Editor ret = new Editor(container, this);
		DbList dblist = ServerAdmin.getDbList();
		// With no current database, the editor has no options at all.
		if (dblist.hasCurrent()) {
			CustomLabelActionSet_ set = Engine.journal.getJournalDataInterpreter().getCustomLabelActionSet();
			for (CustomLabelAction_ action : set.getActiveActions()) {
				ret.addOption(String.valueOf(action.getId()), action.getName());
			}
		}
		return ret;
	}
}
