package com.bralatix.settings;

import com.bralatix.sdk.Configuration;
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

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 * Setting consisting of a text field for setting.
 * The encryption can be set to 'none' (values not encrypted), 'journal' 
 * (values journal encrypted) or 'license' (values license encrypted).
 * The allowed values can be limited by regular expressions or through a range.
 * The values may have to be transformed before they can be stored.
 * Values can be set to Active/Inactive. If inactive, the configured inactive
 * default value is stored and the entered value is kept in a separate property.
 */
public class TextArea extends Setting 
{
	/**
	 * Each call builds a new Editor and initializes it from this setting's configuration, so no
	 * editor state is shared between callers.
	 */
	public SettingEditor getEditor(SettingContainer container) 
	{
		Editor ret = new Editor();

		/* set the parent setting */
		ret.init(this);

		return ret;
	}

	public boolean validateConfiguration(Configuration config,
			PrintWriter errorStream) 
	{
		// The return value means "has errors", so true from the superclass ends validation at once
		// and false means the configuration passed.
		if (super.validateConfiguration(config, errorStream))
			return true;

		// The range check only applies to numeric settings, and it uses the same defaults as
		// Editor.init so both agree on whether a bound was configured.
		if (SimpleProperties.loadBoolean(config, Editor.PROP_NUMERIC, false))
		{
			boolean ratiopercentage = SimpleProperties.loadBoolean(config, Editor.PROP_RATIO_PERCENTAGE, false);
			
			double min = SimpleProperties.loadDouble(config, Editor.PROP_MIN, ratiopercentage ? 0 : Double.MIN_VALUE);
			double max = SimpleProperties.loadDouble(config, Editor.PROP_MAX, ratiopercentage ? 1 : Double.MAX_VALUE);
			
			// Double.MIN_VALUE is the smallest positive double and serves here as the "not set"
			// marker. A configured min of exactly that value therefore counts as unset. The max
			// test against Double.MIN_VALUE only skips that same marker value.
			if ((min != Double.MIN_VALUE) && (max != Double.MIN_VALUE) && (min > max))
			{
				errorStream.println("The min property is set to " + min + " which is greater than the max property " + max + ".");
				return true;
			}
		}

		return false;
	}

	/**
	 * Maps a percentage onto the range min..max, so 0 gives min and 100 gives max. For example, 25
	 * with min 0 and max 1 gives 0.25, and 50 with min 10 and max 20 gives 15.
	 */
	protected final static double percentage(double number, double min, double max)
	{
		return ((number / 100.0) * (max - min)) + min;
	}
	
	/**
	 * Rounds to the nearest multiple of roundFactor, so 7.3 with factor 0.5 gives 7.5.
	 * Double.MIN_VALUE means no rounding, and the result can carry normal floating point error.
	 */
	protected final static double round(double number, double roundFactor)
	{
		if (roundFactor == Double.MIN_VALUE)
			return number;
		
		return Math.round(number / roundFactor) * roundFactor;
	}

	/**
	 * Carries the rejected input so that getMessage can show it in the localized error text.
	 */
	protected static class IllegalValueException extends TractionException
	{
		private static final long serialVersionUID = 5292447828805215142L;
		
		protected String value;

		public IllegalValueException(String value)
		{
			this.value = value;
		}

		@Override
		public String getMessage()
		{
			return i18n.core("invalid_setting_value_generic_message", new String[] {value});
		}
	}
	
	/**
	 * Keeps the configured bounds and rounding settings so the message can name only the limits
	 * that were actually set.
	 */
	protected static class IllegalNumericValueException extends IllegalValueException
	{
		private static final long serialVersionUID = 7466585230640869101L;
		
		private double min;
		private double max;
		private double roundFactor;
		private boolean trimZeros;

		public IllegalNumericValueException(String value, double min, double max, double roundFactor, boolean trimZeros)
		{
			super(value);
			
			this.min = min;
			this.max = max;
			this.roundFactor = roundFactor;
			this.trimZeros = trimZeros;
		}
		
		/**
		 * Formats a bound with the same rounding and zero trimming used for stored values, so the
		 * message shows limits in the form a user would type them.
		 */
		private final String numberString(double number)
		{
			number = round(number, roundFactor);
			
			if (trimZeros)
				return VariableArithmeticOperationTag.trimDecimalZeros(number);

			return String.valueOf(number);
		}
		
		private final String minString()
		{
			return numberString(min);
		}
		
		private final String maxString()
		{
			return numberString(max);
		}

		@Override
		public String getMessage()
		{
			// Each bound is left out of the message when it still holds its "unset" marker, which
			// gives four possible message variants.
			if (min == Double.MIN_VALUE)
			{
				if (max == Double.MAX_VALUE)
					return i18n.core("invalid_setting_value_numeric_message", new String[] {value});
				else
					return i18n.core("invalid_setting_value_numeric_max_message", new String[] {value, maxString()});
			}
			else if (max == Double.MAX_VALUE)
				return i18n.core("invalid_setting_value_numeric_min_message", new String[] {value, minString()});
			else
				return i18n.core("invalid_setting_value_numeric_min_max_message", new String[] {value, minString(), maxString()});
		}
	}
	
	/**
	 * Setting editor for a text setting.
	 */
	public static class Editor extends AbstractSettingEditor 
	{
		protected boolean numeric_ = false;
		protected final static String PROP_NUMERIC = "numeric";

		protected boolean ratiopercentage_ = false;
		protected final static String PROP_RATIO_PERCENTAGE = "ratiopercentage";
		
		/**
		 * Double.MIN_VALUE and Double.MAX_VALUE mark a missing bound here. Every range check
		 * compares against these exact values.
		 */
		protected double min_ = Double.MIN_VALUE;
		protected final static String PROP_MIN = "min";
		
		protected double max_ = Double.MAX_VALUE;
		protected final static String PROP_MAX = "max";

		protected boolean rangeCheckError = false;
		protected final static String PROP_RANGE_CHECK_ERROR = "range_check_error";
		
		/**
		 * Double.MIN_VALUE means the value is not rounded at all.
		 */
		protected double roundFactor_ = Double.MIN_VALUE;
		protected final static String PROP_ROUNDFACTOR = "roundfactor";
		
		protected boolean trimZeros_ = true;
		protected final static String PROP_TRIMZEROS = "trimzeros";
		
		protected boolean inactiveByDefault_ = false;
		protected final static String PROP_DEFAULT_INACTIVE_STATUS = "default_inactive_status";
		
		protected String defaultValueInactive_ = null;
		protected final static String PROP_DEFAULT_INACTIVE = "default_inactive";
		
		protected String defaultValueActive_ = null;
		protected final static String PROP_DEFAULT_ACTIVE = "default_active";

		protected boolean supportsUseDefault_ = false;		
		protected final static String PROP_USE_DEFAULT = "usedefault";
		
		protected int enc_ = ENC_NONE;

		/**
		 * Property selecting how the values are encrypted.
		 */
		public final static String PROP_ENCRYPTION = "encryption";
		public final static String ENCRYPTION_NONE = "none";
		public final static String ENCRYPTION_LICENSE = "license";
		public final static String ENCRYPTION_JOURNAL = "journal";
		
		/**
		 * These integer codes are mapped from the PROP_ENCRYPTION strings in init. Any unknown or
		 * missing string falls back to ENC_NONE.
		 */
		protected final static int ENC_NONE = 0;
		protected final static int ENC_JOURNAL = 1;
		protected final static int ENC_LICENSE = 2;
		
		protected boolean storeDefaultValue_ = true;
		protected final static String PROP_STORE_DEFAULT_VALUE = "store_default_value";
		
		protected String transformmode_ = "standard";
		protected final static String PROP_TRANSFORM = "transform";
		public final static String TRANSFORM_MODE_NONE = "none";
		public final static String TRANSFORM_MODE_STANDARD = "standard";
		public final static String TRANSFORM_MODE_TEXTONLY = "textonly";

		/* optional regular expressions which the data is matched against */
		protected Pattern[] patterns_ = null;
		public static final String PROP_REGEX = "regex";

		/* the configured name of the setting */
		protected String sname = null;
		
		/** the value to be passed as value if 'Use Default' is clicked */
		public final static String USE_DEFAULT = "usedefault";

		/** set to on if the setting is active **/
		protected final static String ACTIVE = "active";
		
		/** the property to store the fact that the value is inactive **/
		protected final static String STORE_PROP_INACTIVE = "__inactive";

		/** the property to store the non-default value of the setting when it is inactive **/
		protected final static String STORE_PROP_INACTIVE_VALUE = "__inactivevalue";
		
		@SuppressWarnings("hiding")
		public void init(Setting setting) 
		{
			super.init(setting);

			/* get the configuration from the setting */
			Configuration config = setting.getConfiguration();

			sname = config.getName();
			
			numeric_ = SimpleProperties.loadBoolean(config, PROP_NUMERIC, false);
			
			// Range, rounding and percentage options are loaded only for numeric settings, so on
			// text settings they keep their field defaults.
			if (numeric_)
			{
				ratiopercentage_ = SimpleProperties.loadBoolean(config, PROP_RATIO_PERCENTAGE, false);
				
				// In ratio percentage mode the bounds default to 0..1, because the stored value is
				// a fraction while the user enters a percentage.
				min_ = SimpleProperties.loadDouble(config, PROP_MIN, ratiopercentage_ ? 0 : Double.MIN_VALUE);
				max_ = SimpleProperties.loadDouble(config, PROP_MAX, ratiopercentage_ ? 1 : Double.MAX_VALUE);
				
				rangeCheckError = SimpleProperties.loadBoolean(config, PROP_RANGE_CHECK_ERROR, false);
				
				roundFactor_ = SimpleProperties.loadDouble(config, PROP_ROUNDFACTOR, Double.MIN_VALUE);
				
				trimZeros_ = SimpleProperties.loadBoolean(config, PROP_TRIMZEROS, true);
			}

			inactiveByDefault_ = SimpleProperties.loadBoolean(config, PROP_DEFAULT_INACTIVE_STATUS, false);
			defaultValueInactive_ = SimpleProperties.loadString(config, PROP_DEFAULT_INACTIVE, null);
			defaultValueActive_ = SimpleProperties.loadString(config, PROP_DEFAULT_ACTIVE, null);
			
			// Numeric values default to no transform, so the number string is stored exactly as it
			// was formatted.
			transformmode_ = SimpleProperties.loadString(config, PROP_TRANSFORM, numeric_ ? TRANSFORM_MODE_NONE : TRANSFORM_MODE_STANDARD);

			supportsUseDefault_ = SimpleProperties.loadBoolean(config, PROP_USE_DEFAULT, false);

			storeDefaultValue_ = SimpleProperties.loadBoolean(config, PROP_STORE_DEFAULT_VALUE, true);
			
			// Regular expressions only apply to text settings, and numeric input is validated by
			// parsing instead.
			if (!numeric_)
			{
				ArrayList<String> regexList = new ArrayList<String>();
	
				if (SimpleProperties.loadList(config, PROP_REGEX, regexList, 2))
				{
					int sz = regexList.size();
	
					patterns_ = new Pattern[sz];
	
					for (int i = 0; i < sz; i++)
					{
						// An invalid expression is logged and leaves a null entry in patterns_.
						// That null entry is skipped in getMatchedPatternValueToStore.
						try
						{
							patterns_[i] = Pattern.compile(regexList.get(i));
						}
						catch (PatternSyntaxException pse)
						{
							Debug.log.println("Regular expression " + i + " in " + config.getPath()
								+ " is invalid:");
	
							Debug.log.println(pse.getMessage());
						}
					}
				}
			}

			// The encryption mode controls both how save writes values and how getCurrentValue
			// reads them, so changing it makes values stored under the other mode unreadable.
			String encryptionStr = SimpleProperties.loadString(config, PROP_ENCRYPTION, null);
			
			if (ENCRYPTION_LICENSE.equals(encryptionStr))
				enc_ = ENC_LICENSE;
			else if (ENCRYPTION_JOURNAL.equals(encryptionStr))
				enc_ = ENC_JOURNAL;
			else
				enc_ = ENC_NONE;
		}
		
		
		public boolean process(GetProperty form,
				GetPutProperty store)
		{
			String useDefaultStr = SimpleProperties.loadString(form, USE_DEFAULT, null);
			//  Get the raw value that was received, stored under
			//  the null key.
			String newValueRaw = SimpleProperties.loadString(form, null, null);

			// A form with neither a value nor a use-default flag leaves the store untouched and
			// still reports success.
			if (newValueRaw == null && useDefaultStr == null)
			{
				/* nothing to store, but no error either */
				return true;
			}

			boolean useDefault = NativeTypeConversion.stringToBoolean(useDefaultStr, false);
			
			// Choosing "use default" turns the value into null, and storeProcessedValue then
			// clears every stored property.
			String newValue = useDefault ? null : newValueRaw;
			
			boolean legal = true;

			/* check whether the is a legal value to store */
			if (newValue != null)
			{
				try 
				{
					newValue = getValueToStore(newValue);
				} 
				catch (IllegalValueException e) 
				{
					Debug.setup.println("Illegal value found:");
					Debug.setup.printStackTrace(e);

					// The raw input is still passed on to be stored below as an illegal value, but
					// the method returns false and the error message is set.
					mainErrorMessage = e.getMessage();
					legal = false;
				}
			}

			// This runs even when the value was rejected, so the unvalidated input is still saved.
			storeProcessedValue(form, store, newValue);
			
			return legal;
		}
		
		private final String getValueToStore(String newValue) throws IllegalValueException
		{
			if (numeric_)
				return getNumericValueToStore(newValue);
			else if (patterns_ != null)
				return getMatchedPatternValueToStore(newValue);
			else
				return newValue;
		}
		
		private final String getNumericValueToStore(String newValue) throws IllegalValueException
		{
			try
			{
				double number = getLegalNumber(newValue);
		
				if (trimZeros_)
					return VariableArithmeticOperationTag.trimDecimalZeros(number);
				else
					return Double.toString(number);
			}
			catch (NumberFormatException nfe)
			{
				throw new IllegalNumericValueException(newValue, min_, max_, roundFactor_, trimZeros_);
			}					
		}
		
		private final double getLegalNumber(String newValue) throws IllegalValueException, NumberFormatException
		{
			// Throws NumberFormatException for text that is not a number, and
			// getNumericValueToStore turns that into an IllegalNumericValueException. "NaN" is
			// rejected the same way, since it would fail every comparison below.
			double number = Double.parseDouble(newValue);
			if (Double.isNaN(number))
				throw new NumberFormatException(newValue);
		
			// In ratio percentage mode the input is mapped onto min..max and is not clamped. For
			// example, 150 with range 0..1 stores 1.5.
			if (ratiopercentage_)
				number = round(percentage(number, min_, max_), roundFactor_);
			else
			{
				// Rounding is applied before the range check, so a value that only rounds into the
				// range is accepted.
				number = round(number, roundFactor_);
	
				// Depending on rangeCheckError, a value outside the range is either rejected or
				// clamped to the violated bound.
				if ((min_ != Double.MIN_VALUE) && (number < min_))
				{
					if (rangeCheckError)
						throw new IllegalNumericValueException(newValue, min_, max_, roundFactor_, trimZeros_);
					else
						number = min_;
				}
	
				if ((max_ != Double.MAX_VALUE) && (number > max_))
				{
					if (rangeCheckError)
						throw new IllegalNumericValueException(newValue, min_, max_, roundFactor_, trimZeros_);
					else
						number = max_;
				}
			}
			
			return number;
		}

		private final String getMatchedPatternValueToStore(String newValue) throws IllegalValueException 
		{
			boolean matches = false;
			
			// The value is accepted as soon as any one pattern matches the whole string, since
			// matches() anchors both ends.
			for (Pattern pattern : patterns_)
			{
				if ((pattern != null) && pattern.matcher(newValue).matches())
				{
					matches = true;
					break;
				}
			}
			
			if (!matches)
				throw new IllegalValueException(newValue);

			return newValue;
		}

		protected void storeProcessedValue(GetProperty form, GetPutProperty store, String newValue)
		{
			/* store the property if there is a value */
			if (newValue != null)
			{
				if (TRANSFORM_MODE_STANDARD.equals(transformmode_))
					newValue = Transformer.inputSetting().transform(newValue);
				else if (TRANSFORM_MODE_TEXTONLY.equals(transformmode_))
					newValue = Transformer.inputTextOnlySetting().transform(newValue);
			}

			// A null value clears the main value and both inactive properties.
			if (newValue == null)
			{
				save(store, null, null, null);
			}
			else if (defaultValueInactive_ != null)
			{
				boolean active = SimpleProperties.loadBoolean(form, ACTIVE, !inactiveByDefault_);
				
				if (!active)
				{
					// setting is off: store the value as inactive, remember the new value in a separate property
					save(store, defaultValueInactive_, String.valueOf(true), newValue);
				}
				else				
				{
					// setting is on: store the value as active, remove the inactive flag
					save(store, newValue, String.valueOf(false), null);
				}
			}
			else
			{
				// When storeDefaultValue_ is off, a value equal to the default is stored as null,
				// so the setting keeps following the default.
				if (!storeDefaultValue_)
				{
					/* here we want to store null if the procssed value is the same as the default */
					String defvalue = getDefaultValue(store.toReadOnly());
					
					if (newValue.equals(defvalue))
						newValue = null;
				 }
				
				save(store, newValue, null, null);
			}
		}
		
		// store the value in the required format
		protected void save(GetPutProperty store, String newValue, String inactiveFlag, String inactiveValue)
		{
			if (enc_ == ENC_LICENSE)
			{
				SimpleProperties.saveLicenseEncrypted(store, null, newValue);
				SimpleProperties.saveLicenseEncrypted(store, STORE_PROP_INACTIVE, inactiveFlag);
				SimpleProperties.saveLicenseEncrypted(store, STORE_PROP_INACTIVE_VALUE, inactiveValue);
			}
			else if (enc_ == ENC_JOURNAL)
			{
				SimpleProperties.saveJournalEncrypted(store, null, newValue);
				SimpleProperties.saveJournalEncrypted(store, STORE_PROP_INACTIVE, inactiveFlag);
				SimpleProperties.saveJournalEncrypted(store, STORE_PROP_INACTIVE_VALUE, inactiveValue);
			}
			else
			{
				SimpleProperties.saveString(store, null, newValue);
				SimpleProperties.saveString(store, STORE_PROP_INACTIVE, inactiveFlag);
				SimpleProperties.saveString(store, STORE_PROP_INACTIVE_VALUE, inactiveValue);
			}
		}

		/**
		 * Get the default value of this name/value setting.
		 * 
		 * If there is an error creating the default value then null will
		 * be returned.
		 *
		 * @param store      the stored properties
		 * @return           default value, will be null if the value is not found
		 */
		public String getDefaultValue(GetProperty store) 
		{
			String defValue = null;
			GetProperty defStore = store.getDefaults();
			
			if (defStore != null) 
			{
				defValue = SimpleProperties.loadString(defStore, null, null);
				
				// If the default is the inactive marker, the remembered active value is shown, or
				// defaultValueActive_ when none is stored.
				if ((defValue != null) && defValue.equals(defaultValueInactive_))
				{
					/* default value is inactive: find out what the previous value was */
					defValue = SimpleProperties.loadString(defStore, STORE_PROP_INACTIVE_VALUE, defaultValueActive_);					
				}
			}
			
			if ((defValue != null) && numeric_ && ratiopercentage_)
			{
				try
				{
					double number = Double.parseDouble(defValue);
						
					// Converts a stored value back to a percentage for display, reversing
					// percentage(). For example, 0.25 with range 0..1 becomes 25.
					number = ((number - min_) * 100 / (max_ - min_));
					
					if (roundFactor_ != Double.MIN_VALUE)
						number = (Math.round(number / (roundFactor_ * 100)) * (roundFactor_ * 100));
		
					if (trimZeros_)
						defValue = VariableArithmeticOperationTag.trimDecimalZeros(number);
					else
						defValue = Double.toString(number);
				}
				catch (NumberFormatException nfe)
				{
					//  leave default value at it is if it can't be made into a number
				}
			}
			
			return defValue;
		}

		@Override
		public String getCurrentValue(GetProperty store) 
		{
			// The inactive flag is only consulted when inactive defaults are configured. Otherwise
			// the value is always read as active.
			boolean active = (defaultValueInactive_ == null) ? true : !SimpleProperties.loadBoolean(store, STORE_PROP_INACTIVE, inactiveByDefault_);

			/* get the property like the standard super call would do, or store value */
			String key = active ? null : STORE_PROP_INACTIVE_VALUE;
			GetProperty localStore = store.getLocals();
			String ret;
			
			// Only local properties are read, so this returns null when no value is stored locally
			// even if a default exists.
			if (enc_ == ENC_LICENSE)
				ret = SimpleProperties.loadLicenseEncrypted(localStore, key, null);
			else if (enc_ == ENC_JOURNAL)
				ret = SimpleProperties.loadJournalEncrypted(localStore, key, null);
			else
				ret = super.getCurrentValue(localStore);
			
			if ((ret != null) && numeric_ && ratiopercentage_)
			{
				try
				{
					double number = Double.parseDouble(ret);
						
					number = ((number - min_) * 100 / (max_ - min_));
					
					if (roundFactor_ != Double.MIN_VALUE)
						number = (Math.round(number / (roundFactor_ * 100)) * (roundFactor_ * 100));
		
					if (trimZeros_)
						ret = VariableArithmeticOperationTag.trimDecimalZeros(number);
					else
						ret = Double.toString(number);
				}
				catch (NumberFormatException nfe)
				{
					//  leave current value at it is if it can't be made into a number
				}
			}

			return ret;
		}

		public boolean isReadOnly(Scope scope) {
			Object v = scope.getVariable("editable");

			// The field is read-only only when the "editable" scope variable is explicitly false.
			// A missing variable means it is editable.
			return !NativeTypeConversion.stringToBoolean(v != null ? v.toString() : null, true);
		}

		public boolean modifyScope(Scope scope, GetProperty store) 
		{
			boolean ret = super.modifyScope(scope, store);

			if (ret)
			{
				boolean active = (defaultValueInactive_ == null) ? true : !SimpleProperties.loadBoolean(store, STORE_PROP_INACTIVE, inactiveByDefault_);
				String defval = getDefaultValue(store);
				String curval = getCurrentValue(store);
				
				// Falls back to the default for display when there is no local value.
				SimpleProperties.saveString(scope, "setting.value", (curval != null) ? curval : defval);
				SimpleProperties.saveString(scope, "setting.default", defval);
				SimpleProperties.saveString(scope, "setting.defaultdisplay", getDisplayForDefaultValue(defval));
				// "Use default" shows as selected only when the feature is enabled and no local
				// value is stored.
				SimpleProperties.saveBoolean(scope, USE_DEFAULT, supportsUseDefault_ && (curval == null));
				SimpleProperties.saveBoolean(scope, "setting.active", active);
			}
			
			return ret;
		}
		
		protected String getDisplayForDefaultValue(String defval) 
		{
			// A blank default is shown as the localized "None" text rather than as an empty field.
			if (StringUtils.isBlank(defval))
				return i18n.core("None");
			
			return defval;
		}
	}
}
