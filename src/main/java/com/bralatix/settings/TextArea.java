package com.bralatix.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.VariableArithmeticOperationTag;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders a text area in an admin screen form. Supports basic text input, validation
 * against regular expressions, and a special case for numeric input with minimum and
 * maximum values.
 * <p>
 * For settings with a value to be saved, the settings store will contain a property with
 * the name equal to the configuration name of the setting, and a value equal to the
 * setting value entered. If <em>default_inactive</em> is set, then additional values are
 * stored for "__inactive" and "__inactivevalue".
 * <p>
 * SDL properties supplied for the related template:
 * <ul><li>setting.value: the current setting value, or the default value if there is no
 * current value</li>
 * <li>setting.default: the setting default value</li>
 * <li>setting.defaultdisplay: the string that should be displayed for the default value.
 * If the default value is blank, this will be the translatable string <em>None</em>.
 * Otherwise, it will be the default value.</li>
 * <li>usedefault: true if the setting supports using the default value and there is no
 * current value</li>
 * <li>setting.active: false if the setting is stored as inactive, true otherwise</li>
 * </ul>
 * <p>
 * HTTP request parameters when ready for process():
 * <ul><li>&lt;setting configuration name&gt;: String setting value input</li>
 * <li>usedefault: String, evaluated with "stringToBoolean()"</li>
 * <li>active: String, whether the "active" checkbox has been checked (only used
 * if <em>default_inactive</em> property is set for setting)</li>
 * </ul>
 * <p>
 * Optional Properties
 * <ul>
 * <li>default_inactive: String. If set, and the "active" input is not checked, then this
 * value is stored as the setting value, and the entered value is stored as the
 * "__inactivevalue".</li>
 * <li>default_inactive_status: boolean, ignored unless <code>default_inactive</code>
 * is set. If true, then the setting is treated as inactive when no "active" input
 * or stored status is found. (Default: false)</li>
 * <li>default_active: String, the value used as the default when the stored default value
 * equals <code>default_inactive</code> and no inactive value is stored.
 * (Default: null)</li>
 * <li>usedefault: if set to a value that "stringToBoolean()" evaluates as true,
 * then the setting may be set back to the default value (Default: false)</li>
 * <li>encryption: "none", "license" or "journal" (Default: none)</li>
 * <li>store_default_value: if set to false, then when the entered value equals the
 * default value, no value is stored. THIS SETTING SHOULD NOT BE SET FOR SETTINGS OF
 * NON-STRING TYPES!!! (Default: true)</li>
 * <li>transform: "none", "standard" or "textonly". The chosen transform is run on the new
 * setting value before storing it. (Default: "none" for numeric settings, "standard"
 * otherwise)</li>
 * <li>regex: for non-numeric settings only. If set, the input value is legal only if it
 * matches one of the patterns. (Default: null, meaning any input value is legal)</li>
 * <li>numeric: numeric input and validation rules apply if this property is set
 * (Default: <em>false</em>)</li>
 * <li>ratiopercentage: when ratiopercentage is set to <em>true</em>, the value is entered
 * as a percentage from 0 to 100 and stored as the corresponding value between min and
 * max. This only applies to numeric values! (Default: <em>false</em>)</li>
 * <li>min: the minimum value that the user may set for the setting. If
 * the value is <em>Double.MIN_VALUE</em>, then no minimum is checked.
 * (Default: <em>0</em> with ratiopercentage, <em>Double.MIN_VALUE</em> otherwise)</li>
 * <li>max: the maximum value that the user may set for the setting. If
 * the value is <em>Double.MAX_VALUE</em>, then no maximum is checked.
 * (Default: <em>1</em> with ratiopercentage, <em>Double.MAX_VALUE</em> otherwise)</li>
 * <li>range_check_error: if <em>range_check_error</em> is set to <em>false</em>,
 * then when a user enters a numeric setting value that is below the minimum or above
 * the maximum value allowed for the setting, the minimum or maximum value is
 * stored for the setting instead of the user input. If set to <em>true</em>, then an
 * error is shown instead. Not used with ratiopercentage. (Default: <em>false</em>)</li>
 * <li>trimzeros: if <em>trimzeros</em> is set to <em>true</em>, then trailing zeros after
 * the decimal point are removed from numeric values, so that 3.20 becomes 3.2 and
 * 3.00 becomes 3. (Default: <em>true</em>)</li>
 * <li>roundfactor: numeric values are rounded to a multiple of this factor
 * (Default: <em>Double.MIN_VALUE</em>, meaning no rounding)</li>
 * </ul>
 *
 */
public class TextArea extends Setting {

	/**
	 * Calls {@link Setting#Setting(Configuration)}, then checks specific properties
	 * for sanity.
	 * @param config non-null
	 * @throws ConfigurationException if a numeric setting has a min greater than its max
	 */
	public TextArea(Configuration config) {
		super(config);

		// Only numeric settings are validated here, using the same property names and defaults as
		// the editor, so a bad min/max pair fails when the setting is built rather than when a
		// form is submitted.
		if (SimpleProperties.loadBoolean(config, Editor.PROP_NUMERIC, false)) { //if numeric
			boolean ratioPct = SimpleProperties.loadBoolean(config, Editor.PROP_RATIO_PERCENTAGE, false);
			// With ratiopercentage the range defaults to 0..1, so an entry of 25 is stored as
			// 0.25.
			double min = SimpleProperties.loadDouble(config, Editor.PROP_MIN, ratioPct ? 0 : Double.MIN_VALUE);
			double max = SimpleProperties.loadDouble(config, Editor.PROP_MAX, ratioPct ? 1 : Double.MAX_VALUE);
			// Double.MIN_VALUE is the "no bound" marker for both ends here, so a min left at the
			// marker is never compared; a max equal to Double.MAX_VALUE is still compared, and any
			// real min is never greater than it.
			if (  min != Double.MIN_VALUE && max != Double.MIN_VALUE  &&  min > max)
				throw new ConfigurationException(
						"The min property is set to " + min + " which is greater than the max property "
						+ max + ".");
		}
	}

	@Override
	public SettingEditor getEditor(final SettingContainer container) {
		return new Editor(container, this);
	}

	/**
	 * Returns a number which is <i>number</i> percent of the way between <i>min</i>
	 * and <i>max</i>.
	 * @param number the percentage
	 * @param min the lower bound
	 * @param max the upper bound
	 * @return the value between min and max
	 */
	protected static final double percentage(final double number, final double min, final double max) {
		// Maps a percentage onto the range linearly: number 25, min 0, max 1 gives 0.25; number
		// 50, min 10, max 20 gives 15.
		return (number / 100d * (max - min)) + min;	
	}
	
	/**
	 * Rounds <i>number</i> to the nearest multiple of <i>roundFactor</i>.
	 * @param number the value to round
	 * @param roundFactor the factor; Double.MIN_VALUE means no rounding
	 * @return rounded value
	 */
	protected static final double round(final double number, final double roundFactor) {
		// Double.MIN_VALUE is the "no rounding" marker; dividing by it would give a huge quotient
		// that Math.round clamps to Long.MAX_VALUE.
		if (roundFactor == Double.MIN_VALUE)
			return number;
		// Rounds to the nearest multiple: number 7.3 with factor 0.5 gives round(14.6) = 15, times
		// 0.5 = 7.5.
		return Math.round(number / roundFactor) * roundFactor;
	}
	
	/**
	 * If an illegal input value is found, then an instance of this class will be thrown.
	 * For numeric settings, an instance of {@link IllegalNumericValueException} will be
	 * thrown instead.
	 *
	 */
	protected static class IllegalValueException extends TractionException {
		private static final long serialVersionUID = 5292447828805215142L;
		protected String value;
		public IllegalValueException(final String newValue) { value = newValue; }
		@Override
		public String getMessage() {
			// The raw entered value is put into the message as the only argument.
			return i18n.core("invalid_setting_value_generic_message", new String[]{value});
		}
	}
	
	/**
	 * If an illegal numeric value is found, then an instance of this class will
	 * be thrown. It will more specifically indicate the maximum or minimum value
	 * for the setting.
	 *
	 */
	protected static class IllegalNumericValueException extends IllegalValueException {
		private static final long serialVersionUID = 7466585230640869101L;
		private final double min;
		private final double max;
		private final double roundFactor;
		private final boolean trimZeros;
		public IllegalNumericValueException(final String newValue,
				final double min,
				final double max,
				final double roundFactor,
				final boolean trimZeros)
		{
			super(newValue);
			
			this.min = min;
			this.max = max;
			this.roundFactor = roundFactor;
			this.trimZeros = trimZeros;
		}
		
		private final String numberString(double number) {
			// The bounds in the message are rounded and formatted the same way as stored values,
			// so the limit the user sees matches what can be saved.
			number = round(number, roundFactor);
			if (trimZeros)
				return VariableArithmeticOperationTag.trimDecimalZeros(number);
			return String.valueOf(number);			
		}

		private final String minString() {
			return numberString(min);
		}
		private final String maxString() {
			return numberString(max);
		}
		
		@Override
		public String getMessage() {
			// The message key follows from which bounds are set: MIN_VALUE means no min, MAX_VALUE
			// means no max, and each bound that is set adds one message argument.
			if (min == Double.MIN_VALUE) {
				if (max == Double.MAX_VALUE)
					return i18n.core("invalid_setting_value_numeric_message", new String[]{value});
				return i18n.core("invalid_setting_value_numeric_max_message", new String[]{value, maxString()});
			}
			if (max == Double.MAX_VALUE)
				return i18n.core("invalid_setting_value_numeric_min_message", new String[]{value, minString()});
			return i18n.core("invalid_setting_value_numeric_min_max_message", new String[]{value, minString(), maxString()});
		}
	}

	/**
	 * Editor for {@link TextArea}. Processes the submitted value according to the
	 * properties described for {@link TextArea}, and supplies the SDL variables
	 * listed there.
	 *
	 */
	public static class Editor extends AbstractSettingEditor {

		/** if numeric property is true, then the properties of this section take effect */
		protected boolean numeric_ = false;
		protected static final String PROP_NUMERIC = "numeric";
		/** a percentage will be entered, but the number is stored as a value between min and max */
		protected boolean ratiopercentage_ = false;
		protected static final String PROP_RATIO_PERCENTAGE = "ratiopercentage";
		/** the minimum numeric value that may be entered */
		protected double min_ = Double.MIN_VALUE;
		protected static final String PROP_MIN = "min";
		/** the maximum numeric value that may be entered */
		protected double max_ = Double.MAX_VALUE;
		protected static final String PROP_MAX = "max";
		/** if true, then an exception should be thrown for range, if false, the min or max is simply set */
		protected boolean rangeCheckError = false;
		protected static final String PROP_RANGE_CHECK_ERROR = "range_check_error";
		/** numeric values are rounded to this factor, allowed only when "numeric" is true */
		protected double roundFactor_ = Double.MIN_VALUE;
		protected static final String PROP_ROUNDFACTOR = "roundfactor";
		/** if this property is true, then any trailing zeros after the decimal point
		 * will be trimmed from numbers. */
		protected boolean trimZeros_ = true;
		protected static final String PROP_TRIMZEROS = "trimzeros";
		/** if this property is true, then the setting should take on the inactive state as default */
		protected boolean inactiveByDefault_ = false;
		protected static final String PROP_DEFAULT_INACTIVE_STATUS = "default_inactive_status";
		/** if not null, then this value is stored as the setting value when the setting
		 * is saved as inactive. */
		protected String defaultValueInactive_ = null;
		protected static final String PROP_DEFAULT_INACTIVE = "default_inactive";
		/** if not null, then this value is used as the default when the stored default
		 * is inactive and has no inactive value. */
		protected String defaultValueActive_ = null;
		protected static final String PROP_DEFAULT_ACTIVE = "default_active";
		/** whether the setting supports the setting of a value back to default or user-removed
		 * data.
		 */
		protected boolean supportsUseDefault_;
		protected static final String PROP_USE_DEFAULT = "usedefault";
		/** the type of encryption used when storing the setting. */
		protected int enc_;
		public static final String PROP_ENCRYPTION = "encryption";
		public static final String ENCRYPTION_NONE = "none";
		public static final String ENCRYPTION_LICENSE = "license";
		public static final String ENCRYPTION_JOURNAL = "journal";
		protected static final int ENC_NONE = 0;
		protected static final int ENC_JOURNAL = 1;
		protected static final int ENC_LICENSE = 2;
		/** whether the default value should be stored */
		protected boolean storeDefaultValue_;
		protected static final String PROP_STORE_DEFAULT_VALUE = "store_default_value";
		/** The transform run on the new setting value before storing it.
		 * Valid values are currently "none", "standard", or "textonly".
		 */
		protected String transformmode_;
		protected static final String PROP_TRANSFORM = "transform";
		public static final String TRANSFORM_MODE_NONE = "none";
		public static final String TRANSFORM_MODE_STANDARD = "standard";
		public static final String TRANSFORM_MODE_TEXTONLY = "textonly";
		/** The patterns used to check if the input value is legal. May be null. It is used if the value
		 * is non-numeric. */
		protected Pattern[] patterns_ = null;
		public static final String PROP_REGEX = "regex";
		/** The configuration name of the setting. */
		protected String sname = null;
		
		//used by html
		public static final String USE_DEFAULT = "usedefault";
		protected static final String ACTIVE = "active";
		//keys in the settings store
		protected static final String STORE_PROP_INACTIVE = "__inactive";
		protected static final String STORE_PROP_INACTIVE_VALUE = "__inactivevalue";

		/** Loads the editor properties from the configuration of the given setting. */
		public Editor(final SettingContainer container, final Setting setting) {
			super(container, setting);
			
			Configuration config = setting.getConfiguration();
			
			sname = config.getName();
			
			//if numeric, initialize numeric values
			numeric_ = SimpleProperties.loadBoolean(config, PROP_NUMERIC, false);
			if (numeric_) {
				ratiopercentage_ = SimpleProperties.loadBoolean(config, PROP_RATIO_PERCENTAGE, false);
				min_ = SimpleProperties.loadDouble(config, PROP_MIN, ratiopercentage_ ? 0 : Double.MIN_VALUE);
				max_ = SimpleProperties.loadDouble(config, PROP_MAX, ratiopercentage_ ? 1 : Double.MAX_VALUE);
				rangeCheckError = SimpleProperties.loadBoolean(config, PROP_RANGE_CHECK_ERROR, false);
				roundFactor_ = SimpleProperties.loadDouble(config, PROP_ROUNDFACTOR, Double.MIN_VALUE);
				trimZeros_ = SimpleProperties.loadBoolean(config, PROP_TRIMZEROS, true);
			}
			inactiveByDefault_ = SimpleProperties.loadBoolean(config, PROP_DEFAULT_INACTIVE_STATUS, false);
			defaultValueInactive_ = SimpleProperties.loadString(config, PROP_DEFAULT_INACTIVE, null);
			defaultValueActive_ = SimpleProperties.loadString(config, PROP_DEFAULT_ACTIVE, null);
			transformmode_ = SimpleProperties.loadString(config, PROP_TRANSFORM, numeric_ ? TRANSFORM_MODE_NONE : TRANSFORM_MODE_STANDARD);
			supportsUseDefault_ = SimpleProperties.loadBoolean(config, PROP_USE_DEFAULT, false);
			storeDefaultValue_ = SimpleProperties.loadBoolean(config, PROP_STORE_DEFAULT_VALUE, true);

			if (!numeric_) {
				//if not numeric, check for regular expressions
				ArrayList<String> regexList = new ArrayList<String>();
				// Regexes are only read for non-numeric settings; numeric input is validated by
				// range only.
				if (SimpleProperties.loadList(config, PROP_REGEX, regexList, 2)) {
					int sz = regexList.size();
					// Every regex is compiled once here; an entry that fails to compile stays null
					// and is skipped when matching, so it can never accept a value.
					patterns_ = new Pattern[sz]; //invalid expressions leave a null entry
					for (int i = 0; i < sz; i++)
						try {
							patterns_[i] = Pattern.compile(regexList.get(i));
						} catch (PatternSyntaxException pse) {
							Debug.log.println("Regular expression " + i + " in " + config.getPath() + " is invalid:");
							Debug.log.println(pse.getMessage());
						}
				}
			}
			
			String encryptionStr = SimpleProperties.loadString(config, PROP_ENCRYPTION, null);
			// Any value other than "license" or "journal", including a missing one or a
			// misspelling, falls back to plain storage.
			if (ENCRYPTION_LICENSE.equals(encryptionStr))
				enc_ = ENC_LICENSE;
			else if (ENCRYPTION_JOURNAL.equals(encryptionStr))
				enc_ = ENC_JOURNAL;
			else
				enc_ = ENC_NONE;
		}

		@Override
		public boolean process(final GetProperty form, final GetPutProperty store) {
			String useDefaultStr = SimpleProperties.loadString(form, USE_DEFAULT, null);
			// A null key reads the parameter named after the setting itself.
			String newValueRaw = SimpleProperties.loadString(form, null, null); //if new value is null, and no use_default has been set, no processing is done
			// When the form carries neither the value nor usedefault, this setting was not part of
			// the submission, and the store is left untouched.
			if (newValueRaw == null && useDefaultStr == null)
				return true;
			
			boolean useDefault = NativeTypeConversion.stringToBoolean(useDefaultStr, false);

			// usedefault wins over any entered value; the null value then removes the stored
			// setting, which brings the default back into effect.
			String newValue = useDefault ? null : newValueRaw; //will contain simple Java string
			boolean legal = true;  //true until proven otherwise
			if (newValue != null) {
				try {
					newValue = getValueToStore(newValue);
				} catch (IllegalValueException e) {
					Debug.setup.println("Illegal value found:");
					Debug.setup.printStackTrace(e);
					// The message is kept for display, and process() returns false so the caller
					// can report the error.
					mainErrorMessage = e.getMessage();
					legal = false;
				}
			}
			
			//store the value, also when it was found to be illegal
			storeProcessedValue(form, store, newValue);
			return legal;
		}

		/** If this is a numeric field, checks this and makes sure the value is correct
		 * based on other numeric properties. If not numeric, checks the value against
		 * the patterns, if any.
		 * @param newValue non-null input value
		 * @return processed value
		 * @throws IllegalValueException */
		private final String getValueToStore(String newValue) throws IllegalValueException {
			// Numeric settings never check the regexes, even if some are configured.
			if (numeric_)
				return getNumericValueToStore(newValue);
			if (patterns_ != null)
				return getMatchedPatternValueToStore(newValue);
			return newValue;
		}
		
		private final String getNumericValueToStore(String newValue) throws IllegalValueException {
			try {
				double number = getLegalNumber(newValue);
				if (trimZeros_)
					return VariableArithmeticOperationTag.trimDecimalZeros(number);
				return Double.toString(number);
			} catch (NumberFormatException e) {
				// An input that cannot be parsed is reported with the range message, the same as
				// an out-of-range value.
				throw new IllegalNumericValueException(newValue, min_, max_, roundFactor_, trimZeros_);  //@to consider: should this be a new type of exception?
			} 
		}
		
		/** Makes sure min, max, rangeCheckError, ratiopercentage_, and rounding are all taken care of. */
		private final double getLegalNumber(String newValue) throws IllegalValueException, NumberFormatException {
			// Parsing uses Double rules, so inputs like "Infinity" or "1e3" are accepted; "NaN"
			// is rejected as unparsable, since it would fail every comparison below.
			double number = Double.parseDouble(newValue); //may throw number format exception
			if (Double.isNaN(number))
				throw new NumberFormatException(newValue);
			// A percentage entry is not range-checked: 150 with range 0..1 is stored as 1.5, and a
			// negative entry is stored below min.
			if (ratiopercentage_)	
				number = round(percentage(number, min_, max_), roundFactor_); //input parameter deemed to be a percentage
			else {
				// Rounding happens before the range checks, so the rounded value is what gets
				// compared to min and max, and a clamped value is stored as min or max without
				// further rounding.
				number = round(number, roundFactor_);
				if (min_ != Double.MIN_VALUE && number < min_)
					if (rangeCheckError)
						throw new IllegalNumericValueException(newValue, min_, max_, roundFactor_, trimZeros_);
					else
						number = min_;
				if (max_ != Double.MAX_VALUE && number > max_)
					if (rangeCheckError)
						throw new IllegalNumericValueException(newValue, min_, max_, roundFactor_, trimZeros_);
					else
						number = max_;
			}
			return number;
		}
		
		/** Checks whether the non-numeric value supplied matches at least one pattern.
		 * @param newValue non-numeric, non-null value
		 * @return the same value
		 * @throws IllegalValueException if the value does not match at least one of the patterns
		 */
		private final String getMatchedPatternValueToStore(String newValue) throws IllegalValueException {
			boolean matches = false;
			// A value passes if any usable pattern matches it as a whole string; if every entry
			// failed to compile, every value is rejected.
			for (Pattern pattern : patterns_)
				if (pattern != null && pattern.matcher(newValue).matches()) {
					matches = true;
					break;
				}
			if (!matches)
				throw new IllegalValueException(newValue);
			return newValue;
		}
		
		/** Transforms the new value if necessary, then stores the new setting value. */
		protected void storeProcessedValue(final GetProperty form, final GetPutProperty store, String newValue) {
			// The transform only runs after validation, so the regexes and range checks see the
			// raw input, not the transformed text.
			if (newValue != null)
				if (TRANSFORM_MODE_STANDARD.equals(transformmode_))
					newValue = Transformer.inputSetting().transform(newValue);
				else if (TRANSFORM_MODE_TEXTONLY.equals(transformmode_))
					newValue = Transformer.inputTextOnlySetting().transform(newValue);
			// A null value clears the main value, the inactive flag and the inactive value
			// together.
			if (newValue == null)
				save(store, null, null, null);
			else if (defaultValueInactive_ != null) {
				//the active input is read ONLY if "default_inactive" property is set.
				//if the active input does not exist, <inactiveByDefault_> gives the status.
				boolean active = SimpleProperties.loadBoolean(form, ACTIVE, !inactiveByDefault_);
				// An inactive save stores the default_inactive value in place of the entry and
				// keeps the entry under "__inactivevalue" so it can be restored later; an active
				// save clears that key.
				if (!active)
					save(store, defaultValueInactive_, String.valueOf(true), newValue);
				else
					save(store, newValue, String.valueOf(false), null);
			} else {
				
				//store_default_value: if false, a null value is stored when the new value
				//  equals the default value. THIS SETTING SHOULD NOT BE SET FOR NON-STRING
				//  TYPES!!!!
				
				if (!storeDefaultValue_) {
					// The default is read through a read-only view of the store. With
					// ratiopercentage the default comes back as a percentage while newValue is
					// already the stored fraction, so the comparison compares different scales.
					String defvalue = getDefaultValue(store.toReadOnly());
					if (newValue.equals(defvalue))
						newValue = null;
				}
				save(store, newValue, null, null);
			}
		}
		
		/** Performs the necessary operations to save the string info. to store, with or without
		 * encryption.
		 *
		 * <p>The values for "__inactive" and "__inactivevalue" are saved as well; null values
		 * remove them from the store.
		 * @param store the store to save into
		 * @param newValue the setting value to store, null to remove it
		 * @param inactiveFlag "true", "false", or null; only set if "default_inactive" property is set
		 * @param inactiveValue the value to store if the new user value will be inactive after the save, null to remove
		 */
		protected void save(final GetPutProperty store, final String newValue, final String inactiveFlag, final String inactiveValue) {
			// All three keys use the same encryption, and null values remove their keys, so no
			// leftover inactive data remains after an active or default save.
			if (enc_ == ENC_LICENSE) {
				SimpleProperties.saveLicenseEncrypted(store, null, newValue);
				SimpleProperties.saveLicenseEncrypted(store, STORE_PROP_INACTIVE, inactiveFlag);
				SimpleProperties.saveLicenseEncrypted(store, STORE_PROP_INACTIVE_VALUE, inactiveValue);
			} else if (enc_ == ENC_JOURNAL) {
				SimpleProperties.saveJournalEncrypted(store, null, newValue);
				SimpleProperties.saveJournalEncrypted(store, STORE_PROP_INACTIVE, inactiveFlag);
				SimpleProperties.saveJournalEncrypted(store, STORE_PROP_INACTIVE_VALUE, inactiveValue);
			} else {
				SimpleProperties.saveString(store, null, newValue);
				SimpleProperties.saveString(store, STORE_PROP_INACTIVE, inactiveFlag);
				SimpleProperties.saveString(store, STORE_PROP_INACTIVE_VALUE, inactiveValue);
			}
		}

		@Override
		public String getDefaultValue(final GetProperty store) {
			String defValue = null;
			GetProperty defStore = store.getDefaults();
			if (defStore != null) {
				defValue = SimpleProperties.loadString(defStore, null, null);
				// When the default stored is the inactive marker, the editor shows the saved
				// inactive value instead, falling back to default_active and then to null.
				if (defValue != null && defValue.equals(defaultValueInactive_)) //stored default is inactive: use its inactive value
					defValue = SimpleProperties.loadString(defStore, STORE_PROP_INACTIVE_VALUE, defaultValueActive_);
			}

			//automatically convert the returned setting to a percentage value if necessary
			if (defValue != null && numeric_ && ratiopercentage_)
				try {
					double number = Double.parseDouble(defValue);
					// This turns a stored value back into the percentage entered, reversing
					// percentage(): with min 0 and max 1, 0.25 gives 25.
					number = (number - min_) * 100d / (max_ - min_);
					if (roundFactor_ != Double.MIN_VALUE)
						number = Math.round(number / (roundFactor_ * 100d)) * (roundFactor_ * 100d);
					if (trimZeros_)
						defValue = VariableArithmeticOperationTag.trimDecimalZeros(number);
					else
						defValue = Double.toString(number);
				} catch (NumberFormatException e) {
					//defValue is not numeric: it is returned unchanged
				} 
			
			return defValue;
		}

		@Override
		public String getCurrentValue(final GetProperty store) {
			// The "__inactive" flag is only consulted when default_inactive is set; when it is
			// inactive, the value the user entered is read from "__inactivevalue".
			boolean active = defaultValueInactive_ == null || !SimpleProperties.loadBoolean(store, STORE_PROP_INACTIVE, inactiveByDefault_);
			String key = active ? null : STORE_PROP_INACTIVE_VALUE;
			// Only local values are read, so a null result means "no value of its own";
			// modifyScope uses this to set usedefault and falls back to the default for display.
			GetProperty localStore = store.getLocals(); //we do NOT want to retrieve default settings!!!!
			String ret;
			if (enc_ == ENC_LICENSE)
				ret = SimpleProperties.loadLicenseEncrypted(localStore, key, null);
			else if (enc_ == ENC_JOURNAL)
				ret = SimpleProperties.loadJournalEncrypted(localStore, key, null);
			else
				ret = super.getCurrentValue(localStore);

			if (ret != null && numeric_ && ratiopercentage_)
				try {
					double number = Double.parseDouble(ret);
					number = (number - min_) * 100d / (max_ - min_);
					if (roundFactor_ != Double.MIN_VALUE)
						number = Math.round(number / (roundFactor_ * 100d)) * (roundFactor_ * 100d);
					if (trimZeros_)
						ret = VariableArithmeticOperationTag.trimDecimalZeros(number);
					else
						ret = Double.toString(number);
				} catch (NumberFormatException e) {
					//ret is not numeric: it is returned unchanged
				} 
			
			return ret;
		}

		public boolean isReadOnly(final Scope scope) {
			Object v = scope.getVariable("editable");
			// A missing "editable" variable counts as editable.
			return !NativeTypeConversion.stringToBoolean(v != null ? v.toString() : null, true);
		}

		@Override
		public boolean modifyScope(final Scope scope, final GetProperty store) {
			boolean ret = super.modifyScope(scope, store);
			if (ret) {
				// The active flag is computed here as well, so the template can render the
				// checkbox state separately from the value.
				boolean active = defaultValueInactive_ == null || !SimpleProperties.loadBoolean(store, STORE_PROP_INACTIVE, inactiveByDefault_);
				String defval = getDefaultValue(store);
				String curval = getCurrentValue(store);
				SimpleProperties.saveString(scope, "setting.value", curval != null ? curval : defval);
				SimpleProperties.saveString(scope, "setting.default", defval);
				SimpleProperties.saveString(scope, "setting.defaultdisplay", getDisplayForDefaultValue(defval));
				// usedefault is only offered when the property allows it and no local value is
				// stored.
				SimpleProperties.saveBoolean(scope, USE_DEFAULT, supportsUseDefault_ && curval == null);
				SimpleProperties.saveBoolean(scope, "setting.active", active);
			}
			return ret;
		}
		
		/**
		 * Returns the string that should be displayed for the current default value of the
		 * setting. If the default value is blank, this will be the translatable string
		 * <code>None</code>. Otherwise, it will be the default value.
		 */
		protected String getDisplayForDefaultValue(String defval) {
			// Text made up only of whitespace also shows as None.
			return StringUtils.isBlank(defval) ? i18n.core("None") : defval;
		}
	}
}
