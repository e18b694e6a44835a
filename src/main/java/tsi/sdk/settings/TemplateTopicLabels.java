package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.html.SimplestSelectOption;
import com.bralatix.settings.Select;

import java.util.ArrayList;
import java.util.Collections;

/** 
 * This Select setting should enumerate all active and inactive topic label names currently in use
 */

public class TemplateTopicLabels extends Select
{
	/**
	 * Keeps two lists of topic label names, the chosen ones under "active" and the rest under
	 * "inactive", and hands both to the scope as select options.
	 */
	public static final class Editor extends Select.SingleSelectEditor
	{
		public static final String ACTIVE = "active";
		public static final String INACTIVE = "inactive";
		
		public Editor(SettingContainer container, Setting setting)
		{
			super(container, setting);
		}
		
		@Override
		public boolean process(GetProperty form, GetPutProperty store)
		{
			// match selectoptions
			final String used = SimpleProperties.loadString(form, null, null);
			
			// full list of options
			final String unused = SimpleProperties.loadString(form, "unused", null);
			
			// Only when the form carries neither list is the stored state left alone; if just one
			// is present, the missing key is still saved with a null value.
			if (used == null && unused == null)
				return true;
			
			SimpleProperties.saveString(store, ACTIVE, used);
			SimpleProperties.saveString(store, INACTIVE, unused);
			
			return true;
		}
		
		@Override
		public boolean modifyScope(Scope scope, GetProperty store)
		{
			// The active and inactive option lists are exposed only when the base editor accepted
			// the scope, and the base result is returned unchanged.
			boolean ret = super.modifyScope(scope, store);
			
			if (ret)
			{						
				// load all active topic label names
				ArrayList<String> activeTopicLabelNames = new ArrayList<String>();
				// Both lists are sorted by name so the two sides of the select show in a stable
				// alphabetical order whatever order they were saved in.
				SimpleProperties.loadList(store, ACTIVE, activeTopicLabelNames, 1);
				Collections.sort(activeTopicLabelNames);
				
				// make select options out of them
				ArrayList<SimplestSelectOption> activeTopicLabelOptions = new ArrayList<SimplestSelectOption>();
				// Each option uses the label name as both value and display text.
				for (String activeLN : activeTopicLabelNames) activeTopicLabelOptions.add(new SimplestSelectOption(activeLN, activeLN));
				
				// setting.active == work set
				scope.setVariable("setting.active", activeTopicLabelOptions);
				
				// load all inactive topic label names
				ArrayList<String> inactiveTopicLabelNames = new ArrayList<String>();
				SimpleProperties.loadList(store, INACTIVE, inactiveTopicLabelNames, 1);
				Collections.sort(inactiveTopicLabelNames);
				
				// make select options out of them
				ArrayList<SimplestSelectOption> inactiveTopicLabelOptions = new ArrayList<SimplestSelectOption>();
				for (String inactiveLN : inactiveTopicLabelNames) inactiveTopicLabelOptions.add(new SimplestSelectOption(inactiveLN, inactiveLN));
				
				// setting.inactive == reference set for right side of select
				scope.setVariable("setting.inactive", inactiveTopicLabelOptions);
			}
			
			return ret;
		}
	}

	
	public TemplateTopicLabels(Configuration config)
	{
		super(config);
	}
	
	@Override
	public SettingEditor getEditor(SettingContainer ctr)
	{
		return new Editor(ctr, this);
	}
}
