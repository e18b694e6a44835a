/*
 * A multi-select setting over the current journal's active custom label actions. getEditor makes
 * the editor, keeps the container's user, and adds one option per active action (id as value, name
 * as label) only when a current database is selected. On submit the editor renames the form fields
 * to the active, inactive and usedefault names the action-set classes read, validates them by
 * loading a set, then saves that set or the defaults. Reading back uses the same set classes; a
 * container with a user works on that user's action set, otherwise on the journal-wide set.
 */
package tsi.sdk.settings;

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

/**
 * A {@link Setting} which lets a {@link User} select the active {@link CustomLabelAction_}s (taken from the
 * current journal) for the user.
 * 
 *
 */
public class CustomLabelActionSelect extends Select {
	public static final class Editor extends Select.MultiSelectEditor {
		/**
		 * Null when the container has no user; every method checks it to pick the user set type or
		 * the journal-wide set type.
		 */
		protected User containerUser = null;
		
		public void init(SettingContainer container, Setting setting) {
			super.init(setting);
			containerUser = container.getUser();
		}
		
		protected GetProperty getFormDataTranslation(GetProperty form) {
			//This is done because the properties have different names in ActionSet_ than in their edited form.
			HashMap<String, String> map = new HashMap<>();
			// The chosen values arrive under the editor's own unnamed key and the unchosen ones
			// under unused.
			map.put("active", SimpleProperties.loadString(form, null, null));
			map.put("inactive", SimpleProperties.loadString(form, "unused", null));
			map.put("usedefault", SimpleProperties.loadString(form, "usedefault", null));

			return SimpleProperties.asGetProperty(map);
		}

	    @Override public boolean process(GetProperty form, GetPutProperty store) {
	    	form = getFormDataTranslation(form);

	    	// A missing usedefault field reads as false.
	    	boolean useDefault = SimpleProperties.loadBoolean(form, "usedefault", false);
	    	ComplexProperty val;
	    	//A container with a user edits that user's action set.
	    	if (containerUser != null) {
		    	UserCustomLabelActionSet_ set = new UserCustomLabelActionSet_();
		    	//We haven't "loaded" anything from the property store, we've just read the values
		    	//from the form, but we call in the load function in order to test whether the values
		    	//are valid.
		    	if (!set.loadInstance(form)) {
		    		// Values that fail to load are not saved, and the submission is reported as
		    		// failed.
		    		return false;
		    	}
		    	// The defaults replace the set only after the form has passed validation, so
		    	// invalid values fail even when usedefault is set.
		    	if (useDefault)
		    		set = UserCustomLabelActionSet_.getDefaultUserCustomLabelActionSet();
		    	val = set;
	    	} else {
	    		// For the journal-wide set, a submission with neither active nor inactive values
	    		// leaves the store untouched and counts as success; the user branch above has no
	    		// such early return.
	    		if ((SimpleProperties.loadString(form, "active", null) == null)
	    			&& (SimpleProperties.loadString(form, "inactive", null) == null)) {
	    			return true;
	    		}
	    		CustomLabelActionSet_ set = new CustomLabelActionSet_();
	    		if (!set.loadInstance(form)) {
	    			return false;
	    		}
	    		if (useDefault)
	    			set = CustomLabelActionSet_.getDefaultActionSet();
	    		val = set;
	    	}
	    	
	    	val.saveInstance(store);
	    	return true;
	    }
	    
	    @Override protected List<String> getSelectedValues(GetProperty store) {
	    	if (containerUser != null) {
		    	UserCustomLabelActionSet_ set = new UserCustomLabelActionSet_();
		    	// The boolean from loadInstance is not checked here; whatever active ids the set
		    	// holds after loading become the selected values.
		    	set.loadInstance(store);
		    	return new ArrayList<>(set.getActiveActionIds());
	    	}
	    	CustomLabelActionSet_ set = new CustomLabelActionSet_();
	    	set.loadInstance(store);
	    	
	    	return new ArrayList<>(set.getActiveActionIds());
	    }
	    
	    @Override protected String getSelectedValue(GetProperty store) {
	    	// The selected ids are joined with commas, so ids 3 and 7 give the single value 3,7.
	    	return StringUtil.join(getSelectedValues(store), ",");
	    }
	    
	    @Override protected boolean useDefault(GetProperty store) {
	    	if (containerUser != null) {
		    	UserCustomLabelActionSet_ set = new UserCustomLabelActionSet_();
		    	set.loadInstance(store);
		 
		    	// The use-default state comes from the loaded set's own server-defaults flag
		    	// rather than from a separate property.
		    	return set.isServerDefaults();
	    	}
	    	CustomLabelActionSet_ set = new CustomLabelActionSet_();
	    	set.loadInstance(store);
	    	
	    	return set.isServerDefaults();
	    }
	}
	
	@Override public SettingEditor getEditor(SettingContainer container) {
		Editor ret = new Editor();
		ret.init(container, this);

		DbList dblist = ServerAdmin.getDbList();
		// With no current database no options are added, so the editor offers nothing to choose.
		if(dblist.hasCurrent()) {
			CustomLabelActionSet_ set = Engine.journal.getJournalDataInterpreter().getCustomLabelActionSet();
			for (CustomLabelAction_ action : set.getActiveActions())
				ret.addOption(String.valueOf(action.getId()), action.getName());
		}

		return ret;
	}
}
