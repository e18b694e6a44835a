package com.bralatix.settings;

import com.bralatix.sdk.Configuration;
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
import com.bralatix.sdk.util.html.SimplestSelectOption;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Select list for a time value, hour, minute, and am/pm options displayed
 * as separate select boxes.
 * <p>
 * SDL properties supplied for the related template:
 * <ul><li>setting.default: the default time, formatted as a short time</li>
 * <li>usedefault: whether there is no current value</li>
 * <li>hr, hr.options</li>
 * <li>min, min.options</li>
 * <li>ampm: 0 or 1, for am or pm, respectively; ampm.options</li>
 * </ul>
 * <p>
 * HTTP request parameters when ready for process():
 * <ul><li>&lt;setting configuration name&gt;: String setting value input</li>
 * <li>usedefault: String, evaluated with "stringToBoolean()"</li>
 * <li>hr, min, ampm: the selected hour, minute and am/pm values</li>
 * </ul>
 * 
 *
 */
public class TimeSelect extends Setting {

	/**
	 * Displays separate hour, minute, and AM/PM select lists in an admin
	 * screen form.
	 * <p>
	 * The stored value is the time of day in milliseconds, computed from
	 * <em>hr</em>, <em>min</em>, and <em>ampm</em>. If usedefault is set, the
	 * stored value is removed.
	 */
	public static class Editor extends AbstractSettingEditor {

		private static final String KEY_HOUR = "hr";
		private static final String KEY_MINUTE = "min";
		private static final String KEY_AMPM = "ampm";

		public Editor(final SettingContainer container, final Setting setting) {
			super(container, setting);
		}

		@Override
		public boolean process(final GetProperty form, final GetPutProperty store) {
			String useDefaultStr = SimpleProperties.loadString(form, "usedefault", null);
			String newValueRaw = SimpleProperties.loadString(form, null, null); //if new value is null, and no use_default has been set, no processing is done
			if (newValueRaw == null && useDefaultStr == null)
				return true;
			// The stored value is only removed when usedefault is true; if usedefault is sent but
			// false, the time is read from hr/min/ampm.
			if (NativeTypeConversion.stringToBoolean(useDefaultStr, false)) {
				SimpleProperties.saveString(store, null, null);
			} else {
				int hr = SimpleProperties.loadInt(form, KEY_HOUR, 0);
				int min = SimpleProperties.loadInt(form, KEY_MINUTE, 0);
				int ampm = SimpleProperties.loadInt(form, KEY_AMPM, 0);	
				//store as milliseconds since midnight
				long newValue = (((hr + ampm * 12L) * 60L) + min) * 60L * 1000L;
				SimpleProperties.saveLong(store, null, newValue);
			}
			return true;
		}

		@Override
		public boolean modifyScope(final Scope scope, final GetProperty store) {
			boolean ret = super.modifyScope(scope, store);
			if (ret) {
				GetProperty defStore = store.getDefaults();
				// When there is no local value, 0 is used and the selects show 12:00 AM; missing
				// fields in the form also default to 0.
				long curval = SimpleProperties.loadLong(store.getLocals(), null, 0L);
				long defval = SimpleProperties.loadLong(defStore, null, 0L);
				DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
				// The reverse of process(): 55800000 ms gives 15 hours and 30 minutes, shown as 3,
				// 30 and PM.
				long hours = curval / 1000L / 60L / 60L;
				long minutes = (curval / 1000L / 60L) % 60;
				int ampm = hours > 11 ? 1 : 0;
				// Hour 0 and hour 12 both become 0, which the option list shows as "12".
				hours = hours % 12;
				SimpleProperties.saveLong(scope, KEY_HOUR, hours);
				SimpleProperties.saveLong(scope, KEY_MINUTE, minutes);
				SimpleProperties.saveInt(scope, KEY_AMPM, ampm);
				scope.setVariable("hr.options", new SimplestSelectOption[] {
					new SimplestSelectOption("1"),
					new SimplestSelectOption("2"),
					new SimplestSelectOption("3"),
					new SimplestSelectOption("4"),
					new SimplestSelectOption("5"),
					new SimplestSelectOption("6"),
					new SimplestSelectOption("7"),
					new SimplestSelectOption("8"),
					new SimplestSelectOption("9"),
					new SimplestSelectOption("10"),
					new SimplestSelectOption("11"),
					new SimplestSelectOption("0", "12")
				});
				// Only five-minute steps are offered, so a stored minute outside that grid has no
				// matching option.
				scope.setVariable("min.options", new String[] {
					"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"
				});
				scope.setVariable("ampm.options", new SimplestSelectOption[] {
					new SimplestSelectOption("0", i18n.core("AM")),
					new SimplestSelectOption("1", i18n.core("PM"))
				});

				// The default is formatted as a Date built from the millisecond value, in UTC,
				// so it shows the intended time of day whatever the server time zone.
				time.setTimeZone(TimeZone.getTimeZone("UTC"));
				SimpleProperties.saveString(scope, "setting.default", time.format(new Date(defval)));
				// usedefault relies on the inherited getCurrentValue returning null when this
				// setting has no value of its own.
				SimpleProperties.saveBoolean(scope, "usedefault", getCurrentValue(store) == null);
			}
			return ret;
		}

	}

	public TimeSelect(Configuration config) {
		super(config);
	}

	@Override
	public SettingEditor getEditor(final SettingContainer container) {
		return new Editor(container, this);
	}
}
