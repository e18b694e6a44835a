package com.bralatix.sdk;

import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.StringUtils;

public enum LabelType {
	TOPIC("topic",0), RESPONSE("response",1), ENTRY("-e",2);
	
	/**
	 * For ENTRY this is the "-e" prefix; equals is case-insensitive in fromString.
	 */
	public final String name; // this is the name OR the prefix used as the value for the first prefix element, i.e. type
	public final int code;
	
	public static final boolean hasSystemTypePrefix(String localName) {
		return ENTRY.hasTypePrefix(localName);
	}

	public static final LabelType fromCode(int code) {
		return LabelType.fromCode(code, TOPIC);
	}

	public static final LabelType fromCode(int code, LabelType defaultValue) {
		for (LabelType cur : LabelType.values()) {
			if (cur.code == code) {
				return cur;
			}
		}
		// Unknown codes are logged and replaced, never thrown.
		Debug.logWarning(Debug.atoms, "Unknown LabelType code "+code+".");
		return defaultValue;
	}

	public static final LabelType fromString(String requestedName) {
		return LabelType.fromString(requestedName, TOPIC);
	}

	public static final LabelType fromString(String requestedName, LabelType defaultValue) {
		// Blank names return the default without a warning.
		if (StringUtils.isBlank(requestedName)) {
			return defaultValue;
		}
		for (LabelType cur : LabelType.values()) {
			if (cur.name.equalsIgnoreCase(requestedName)) {
				return cur;
			}
		}
		Debug.logWarning(Debug.atoms, "Unknown LabelType name '"+requestedName+"'.");
		return defaultValue;
	}

	private LabelType(String name, int code) {
		this.name = name;
		this.code = code;
	}

	/**
	 * Returns the name of this type.
	 */
	@Override
	public final String toString() {
		return this.name;
	}

	public final String getName() {
		return name;
	}

	public final int getCode() {
		return code;
	}

	public final boolean hasTypePrefix(String localName) {
		if (StringUtils.isEmpty(localName)) {
			return false;
		}
		// A leading ':' marks an escaped name, whose prefix is ":type:".
		if (localName.charAt(0) == ':') {
			// this is an escaped local name, so the type prefix is also escaped
			if (localName.startsWith(":" + this.name + ":")) {
				return true;
			}
		} else {
			// this is not an escaped local name, so the type prefix is also not escaped
			if (localName.startsWith(this.name + ":")) {
				return true;
			}
		}
		return false;
	}

	public final String getLabelNameWithNoTypePrefix(String localName) {
		if (StringUtils.isEmpty(localName)) {
			return localName;
		}
		if (localName.charAt(0) == ':') {
			// this is an escaped local name, so the type prefix is also escaped
			if (localName.startsWith(":" + this.name + ":")) {
				// Skips the two colons: ":-e:x" is 2 + 2 = 4 chars before "x".
				return localName.substring(this.name.length() + 2);
			}
		} else {
			// this is not an escaped local name, so the type prefix is also not escaped
			if (localName.startsWith(this.name + ":")) {
				// Skips the name and one colon: "topic:x" drops 6 chars.
				return localName.substring(this.name.length() + 1);
			}
		}
		return localName;
	}

	/**
	 * Creates a view formatted label name of this type.
	 * 
	 * @param projectQualifier the project qualifier
	 * @param localName the local name
	 * @param newLabelNameIndicator whether the label name is new
	 * @return the view formatted label name
	 */
	public final String getViewFormattedLabelName(String projectQualifier, String localName,
			boolean newLabelNameIndicator) {
		return LabelNameUtil.getViewFormattedLabelName(projectQualifier, this, localName, newLabelNameIndicator);
	}
	
	public final String getRapidSelectorFormattedLabelName(String projectQualifier, String localName,
			boolean forNewLabelName) {
		return LabelNameUtil.getRapidSelectorFormattedLabelName(projectQualifier, this, localName, forNewLabelName);
	}

	/**
	 * Returns true if this is considered a system type, i.e. {@link #ENTRY}.
	 */
	public final boolean isConsideredSystemType() {
		if (this == ENTRY) {
			return true;
		} else {
			return false;
		}
	}
}
