package com.bralatix.settings;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPropertyAt;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.SelectOption;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;

import java.util.Set;

/**
 * A setting having a min/max pair
 */
public class MinMax extends Setting {

	/**
	 * Gets a new editor for this setting.  
	 */
	@Override
	public SettingEditor getEditor(SettingContainer container) {
		Editor ret = new Editor();
		ret.init(this);
		return ret;
	}

	/**
	 * The Editor for this setting type
	 */
	public static class Editor extends AbstractSettingEditor {
		private static final String USE_DEFAULT = "usedefault";
		private static final String PROP_MAXMAX = "maxmax"; // for setting config override
		private static final String KEY_MAX = "max"; // used for both property and scope variable
		private static final String KEY_MIN = "min"; // used for both property and scope variable
		private int maxMax_ = -1;
		
		@Override
		public void init(Setting setting) {
			super.init(setting);
			// A value of -1 means there is no upper bound on max.
			maxMax_ = SimpleProperties.loadInt(setting.getConfiguration(), PROP_MAXMAX, -1);
		}
		
		/**
		 * Processes the given min and max values, ensuring that they are within the required range.
		 * A negative min is reset to 0, and without a max max a negative max is reset to -1.
		 * 
		 * @param form form properties
		 * @param store current setting values
		 */
        @Override
        public boolean process(GetProperty form, GetPutProperty store) {
			boolean usedefault = SimpleProperties.loadBoolean(form, USE_DEFAULT, false);
			String minvalue = usedefault ? null : form.getProperty(KEY_MIN);
			String maxvalue = usedefault ? null : form.getProperty(KEY_MAX);

			// start fresh -- note that the check values below purposely do NOT use the defaults 
			final int formatxcp = -9999;
			// The sentinel -9999 marks a missing or unparsable field; a user who really types
			// -9999 is treated the same way and clears the value.
			int checkmin = SimpleProperties.loadInt(form, KEY_MIN, formatxcp);
			int checkmax = SimpleProperties.loadInt(form, KEY_MAX, formatxcp);

			// if anything's bad, treat it as the user wants to clear the value
			if (checkmin == formatxcp || checkmax == formatxcp) {
				minvalue = null;
				maxvalue = null;
				
			} else if (!usedefault) {
				// ensure min and max are normalized
				if (checkmin < 0) checkmin = 0;
				// With a bound of 10: a max of -1 or 15 becomes 10, and a min of 12 then drops to
				// 10.
				if (maxMax_ != -1) {
					// we have a non-unlimited max max, enforce it
					if (checkmax == -1 || checkmax > maxMax_) checkmax = maxMax_;
				} else {
					// max max is -1, make sure max isn't below -1
					if (checkmax < 0) checkmax = -1;
				}
				// With an unlimited max of -1, the min is kept, so min 5 and max -1 are
				// saved as min 5 and max -1.
				if (checkmax != -1 && checkmin > checkmax) checkmin = checkmax;

				// save the values
				minvalue = String.valueOf(checkmin);
				maxvalue = String.valueOf(checkmax);
			}
			
			// Saving null for both keys, on usedefault or bad input, clears the local values so
			// the defaults apply.
			SimpleProperties.saveString(store, KEY_MIN, minvalue);
			SimpleProperties.saveString(store, KEY_MAX, maxvalue);
        	return true;
        }
		
		/**
		 * Sets variables in the given scope with this setting's current value:
		 * <ul> 
		 * <li>usedefault - Whether or not this setting is using the default value.</li>
		 * <li>min - The current minimum value.</li>
		 * <li>max - The current maxmimum value.</li>
		 * <li>defmin - The default minimum value.</li>
		 * <li>defmax - The default maxmimum value.</li>
		 * <li>hasdefault - Whether or not this setting has a default value.</li>
		 * </ul>
		 */
        @Override
        public boolean modifyScope(Scope scope, GetProperty store) {
			boolean ret = super.modifyScope(scope, store);
			if (ret) {
				// this is actually pretty simple, get the current min and max values if they exist
				GetProperty localstore = store.getLocals();
				// Only local values are read here, so an inherited value counts as unset and the
				// defaults path decides what is shown.
				String curmin = SimpleProperties.loadString(localstore, KEY_MIN);
				String curmax = SimpleProperties.loadString(localstore, KEY_MAX);

				// get the defaults, if they exist
				String defmin = null;
				String defmax = null;
				GetProperty defStore = store.getDefaults();
				if (defStore != null) {
					defmin = SimpleProperties.loadString(defStore, KEY_MIN, null);
					defmax = SimpleProperties.loadString(defStore, KEY_MAX, null);
				}
				
				// do we have a default?
				boolean hasDefault = (defmin != null && defmax != null);

				// if current values don't exist, use defaults if they exist
				boolean usingDefault = false;
				// If either bound is missing, both are replaced, so the scope never mixes a local
				// value with a default.
				if (curmin == null || curmax == null) {
					if (hasDefault) {
						usingDefault = true;
						curmin = defmin;
						curmax = defmax;
					} else {
						curmin = "";
						curmax = "";
					}					
				}
				
				// set current and default values
				SimpleProperties.saveString(scope, KEY_MIN, curmin);
				SimpleProperties.saveString(scope, KEY_MAX, curmax);
				// The defaults are written even when null, which lets the template tell whether
				// they are absent.
				SimpleProperties.saveString(scope, "def" + KEY_MIN, defmin);
				SimpleProperties.saveString(scope, "def" + KEY_MAX, defmax);
				SimpleProperties.saveBoolean(scope, USE_DEFAULT, usingDefault);
				SimpleProperties.saveBoolean(scope, "hasdefault", hasDefault);
			}
			return ret;
		}
	}

	/**
	 * Convenience class for creating a list of options for an html select element
	 */
	public static class Option implements GetPropertyAt, SelectOption {
		
		public String value;
		public String label;
		
		/**
		 * This is the constructor to use when the value and the label are different
		 * @param value the object's value
		 * @param label the label to display for this object
		 */
		public Option(String value, String label) {
			this.label = label;
			this.value = value;
		}

		// SelectOption functions
		
		@Override
		public String getValue() {
			return value;
		}
		
		@Override
		public String getLabel() {
			return label;
		}
		
		// PropertyAt functions
		
	    @Override
	    public Object getPropertyAt(int index) {
	    	String ret = null;
	        // Any index other than 0 or 1 returns null, matching the two numbers reported below.
	        switch (index) {
	            case 0: ret = value; break;
	            case 1: ret = label; break;
	        }
	        return ret;
	    }

	    @Override
	    public Set<Integer> getPropertyNumbers() {
	        return ImmutableSet.of(0, 1);
	    }

	}
	
}
