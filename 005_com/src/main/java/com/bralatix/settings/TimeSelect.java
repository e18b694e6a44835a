/*
 * Converts a time of day between hour, minute and AM/PM form fields and a stored count of
 * milliseconds since midnight. getEditor builds an Editor and binds it to this setting through
 * init. process turns a submitted form into a stored long, or stores null when 'Use Default' is
 * set. modifyScope does the reverse: it splits the local stored value into the three fields, and
 * puts their option lists and the formatted default into the scope.
 */
package com.bralatix.settings;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeSelect extends Setting {

	public SettingEditor getEditor(SettingContainer container) {
		Editor ret = new Editor();

		/* set the parent setting */
		ret.init(this);

		return ret;
	}


	/**
	 * Setting editor for a time of day, stored in milliseconds.
	 */
	public static class Editor extends AbstractSettingEditor {

		/** the value to be passed as value if 'Use Default' is clicked */
		public final static String USE_DEFAULT = "usedefault";

		private final static String KEY_HOUR = "hr";
		private final static String KEY_MINUTE = "min";
		private final static String KEY_AMPM = "ampm";

		@SuppressWarnings("hiding")
		public void init(Setting setting) {
			super.init(setting);
		}

		public boolean process(GetProperty form, GetPutProperty store) {
			String useDefaultStr = SimpleProperties.loadString(form, USE_DEFAULT, null);
			//  Get the raw value that was received, stored under
			//  the null key.
			String newValueRaw = SimpleProperties.loadString(form, null, null);

			// With neither a value nor the use-default flag, the store is left untouched.
			if (newValueRaw == null && useDefaultStr == null) {
				/* nothing to store, but no error either */
				return true;
			}
			
			if (NativeTypeConversion.stringToBoolean(useDefaultStr, false)) {
				SimpleProperties.saveString(store, null, null);
			} else {
				int hr     = SimpleProperties.loadInt(form, KEY_HOUR,   0);
				int min    = SimpleProperties.loadInt(form, KEY_MINUTE, 0);
				int ampm   = SimpleProperties.loadInt(form, KEY_AMPM,   0);
				// For example, 3:30 PM (hr 3, min 30, ampm 1) gives (15 * 60 + 30) * 60000 =
				// 55,800,000. The largest value, 86,340,000 for 11:59 PM, still fits in int
				// arithmetic.
				long newvalue = ((hr + (ampm * 12)) * 60 + min) * 60 * 1000;
				SimpleProperties.saveLong(store, null, newvalue);
			}
			return true;
		}

		public boolean modifyScope(Scope scope, GetProperty store) {
			boolean ret = super.modifyScope(scope, store);

			if (ret) {

				GetProperty defStore = store.getDefaults();

				// A missing local value reads as 0, which shows as 12:00 AM.
				long curval = SimpleProperties.loadLong(store.getLocals(), null, 0);
				long defval = SimpleProperties.loadLong(defStore, null, 0);

				DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);

				// For 55,800,000, hours is 15 and minutes is 30, so ampm becomes 1 and hours
				// becomes 3.
				long hours = (curval / (1000 * 60 * 60));
				long minutes = (curval / (1000 * 60)) % 60;
				int ampm = (hours > 11) ? 1 : 0;
				hours = hours % 12;

				SimpleProperties.saveLong(scope, KEY_HOUR, hours);
				SimpleProperties.saveLong(scope, KEY_MINUTE, minutes);
				SimpleProperties.saveInt(scope, KEY_AMPM, ampm);

				// Both noon and midnight give hour 0 after the modulo, so option value "0" carries
				// the label "12".
				scope.setVariable(KEY_HOUR + ".options", 
						new Select.Option[] {
						new Select.Option("1"), 
						new Select.Option("2"), 
						new Select.Option("3"),
						new Select.Option("4"), 
						new Select.Option("5"), 
						new Select.Option("6"), 
						new Select.Option("7"), 
						new Select.Option("8"), 
						new Select.Option("9"), 
						new Select.Option("10"), 
						new Select.Option("11"), 
						new Select.Option("0", "12")
				});

				scope.setVariable(KEY_MINUTE + ".options", new String[] {"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"});

				scope.setVariable(KEY_AMPM + ".options", 
						new Select.Option[] {
						new Select.Option("0", i18n.core("AM")),
						new Select.Option("1", i18n.core("PM")),
				});

				// The default is formatted as a short time from the raw milliseconds, in UTC, so
				// it shows the intended time of day whatever the JVM's time zone.
				time.setTimeZone(TimeZone.getTimeZone("UTC"));
				SimpleProperties.saveString(scope, "setting.default", time.format(new Date(defval)));

				// The use-default flag is set only when no current value is stored.
				SimpleProperties.saveBoolean(scope, USE_DEFAULT, getCurrentValue(store) == null);				

			}

			return ret;
		}
	}
}
