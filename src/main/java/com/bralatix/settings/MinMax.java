package com.bralatix.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;

/**
 * Simple setting to set a min/max integer range. It thus does just what
 * it indicates.
 */
public class MinMax extends Setting
	{
	/**
	 * Editor for min/max setting.
	 */
	public static class Editor extends AbstractSettingEditor
		{
		/** Property name: true if the default should be used. If false, other properties override it. */
		private static final String USE_DEFAULT = "usedefault";
		/**
		 * Property name in setting definition: maximum allowed maximum, which is also
		 * used in place of the "indefinite" (-1) maximum.
		 */
		private static final String PROP_MAXMAX = "maxmax";
		/** Key identifier: highest allowed value, or -1, if no highest applies. */
		private static final String KEY_MAX = "max";
		/** Key identifier: lowest allowed value. */
		private static final String KEY_MIN = "min";
		
		/** Maximum maximum value, or -1 if none. */
		private final int maxMax_;
		
		/**
		 * Creation, as usual
		 * @param container setting container
		 * @param setting setting
		 */
		public Editor(SettingContainer container, Setting setting)
			{
			super(container, setting);
			// A value of -1 means no ceiling, so maxima are left unclamped.
			maxMax_ = SimpleProperties.loadInt(setting.getConfiguration(), PROP_MAXMAX, -1);
			}

		/* (non-Javadoc)
		 * @see com.bralatix.sdk.settings.SettingEditor#process(com.bralatix.sdk.props.GetProperty, com.bralatix.sdk.props.GetPutProperty)
		 */
		public boolean process(GetProperty form, GetPutProperty store) 
			{
			boolean usedefault = SimpleProperties.loadBoolean(form, USE_DEFAULT, false);
			// Using the default stores nulls, which removes both keys so the defaults apply.
			String minvalue = usedefault ? null : form.getProperty(KEY_MIN); 
			String maxvalue = usedefault ? null : form.getProperty(KEY_MAX);
			// Sentinel for a missing or unparsable number; a real submitted -9999 is treated the
			// same as unset.
			int unsetValue = -9999;
			int checkmin = SimpleProperties.loadInt(form, KEY_MIN, unsetValue);
			int checkmax = SimpleProperties.loadInt(form, KEY_MAX, unsetValue);

			// If either bound is missing, both are cleared so the store never holds only one of
			// the pair.
			if ((checkmin == unsetValue) || (checkmax == unsetValue))
				{
				// set neither; usually means using defaults
				minvalue = null;
				maxvalue = null;
				}
			else if (!usedefault)
				{
				// Negative minima become 0; only the maximum may use -1, meaning indefinite.
				if (checkmin < 0)
					checkmin = 0;
				// With maxmax 100, a submitted max of -1 or 250 becomes 100, so indefinite is not
				// allowed under a ceiling.
				if (maxMax_ != -1) 
					{
					if ((checkmax == -1)||(checkmax > maxMax_))
						{
						// indefinite or too large: clamp to the maximum maximum
						checkmax = maxMax_;
						}
					}
				else if (checkmax < 0)
					checkmax = -1;
				// Min is pulled down to max, never max up to min: min 50, max 20 saves 20/20. With
				// max -1 and no ceiling, the min is kept.
				if ((checkmax != -1) && (checkmin > checkmax))
					checkmin = checkmax;
				minvalue = String.valueOf(checkmin);
				maxvalue = String.valueOf(checkmax);
				}
			SimpleProperties.saveString(store, KEY_MIN, minvalue);
			SimpleProperties.saveString(store, KEY_MAX, maxvalue);
			return true;
			}
		
		/* (non-Javadoc)
		 * @see com.bralatix.sdk.settings.AbstractSettingEditor#modifyScope(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.props.GetProperty)
		 */
		@Override
		public boolean modifyScope(Scope scope, GetProperty store)
			{
			final boolean ret = super.modifyScope(scope, store);
			if (ret)
				{
				// set the locals to read the min/max if set.
				GetProperty localstore = store.getLocals();
				// Only local values are read here so inherited defaults can be told apart from
				// explicitly set ones.
				String curmin = SimpleProperties.loadString(localstore, KEY_MIN);
				String curmax = SimpleProperties.loadString(localstore, KEY_MAX);
				// if unset, load the defaults if present
				String defmin = null;
				String defmax = null;
				GetProperty defStore = store.getDefaults();
				if (defStore != null)
					{
					defmin = SimpleProperties.loadString(defStore, KEY_MIN, null);
					defmax = SimpleProperties.loadString(defStore, KEY_MAX, null);
					}
				// Ensure either both are null, or both are not for defaults
				final boolean hasDefault = ((defmin != null) && (defmax != null));
				boolean usingDefault = false;
				// A single missing local bound is enough to switch the display to the defaults or
				// to empty values.
				if ((curmin == null)||(curmax == null))
					{
					if (hasDefault)
						{
						// use default
						usingDefault = true;
						curmin = defmin;
						curmax = defmax;
						}
					else
						{
						// otherwise set to empty
						curmin = "";
						curmax = "";
						}
					}
				SimpleProperties.saveString(scope, KEY_MIN, curmin);
				SimpleProperties.saveString(scope, KEY_MAX, curmax);
				// The raw defaults are exported even when unused so the form can show what "use
				// default" would give.
				SimpleProperties.saveString(scope, "defmin", defmin);
				SimpleProperties.saveString(scope, "defmax", defmax);
				SimpleProperties.saveBoolean(scope, USE_DEFAULT, usingDefault);
				SimpleProperties.saveBoolean(scope, "hasdefault", hasDefault);
				}
			return(ret);
			}
		}
	
	/**
	 * Create.
	 * @param config config parameter
	 */
	public MinMax(Configuration config)
		{
    super(config);
		}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.settings.Setting#getEditor(com.bralatix.sdk.settings.SettingContainer)
	 */
	@Override
	public SettingEditor getEditor(SettingContainer container)
		{
		return(new Editor(container, this));
		}
	}
