/*
 * Base for tags that print one form of a current field value, where the form (PropertyType) comes
 * from the "property_type" configuration property and not from a tag attribute.
 * validateConfiguration checks that the property names a PropertyType, setConfiguration stores it,
 * and eval gets the subclass's current value and asks the subclass to render it for that type.
 * When the rendered result is null, or blank while defaultOnBlank is set, the "default" attribute
 * is printed instead. getUrlGenerator picks the URL generator that subclasses use when building
 * links.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractEntryFieldValueProperty<T> extends Tag {

	public static final String ATTR_FILTER_MODE = "filter_mode";

	public static final String VAR_SHOULD_FILTER = "entry.field.shouldfilter";

	private static final String PROP_NAME_PROPERTY_TYPE = "property_type";

	public enum PropertyType {
		DISPLAY_VALUE, RAW_VALUE, FILTER, URL, FILTER_URL, NORMAL_URL
	}

	/**
	 * Uses the current request's generator when the view configuration is named "feedentry_" or
	 * the renderer set is for email, and otherwise uses the generator of the original URL.
	 */
	public static final TractionUrlGenerator getUrlGenerator(Scope scope) {
		if ("feedentry_".equals(scope.getContext().getViewAssembly()
				.getConfiguration().getName())
				|| scope.getCurrentJournalRequest().getRendererSet()
						.isForEmail()) {
			return scope.getCurrentUrlGenerator();
		} else {
			return scope.getContext().getOriginalUrl().getUrlGenerator();
		}
	}

	/**
	 * volatile so that a type stored by setConfiguration is seen by threads that evaluate the tag
	 * later.
	 */
	private volatile PropertyType propType;

	public AbstractEntryFieldValueProperty() {
		super();
	}

	@Override
	public final boolean validateConfiguration(Configuration config,
			PrintWriter errorStream) {
		// In this method true reports a problem and false means the configuration is valid, as the
		// unknown-type branch shows.
		if (requireNonEmptyProperty(PROP_NAME_PROPERTY_TYPE, config,
				errorStream)) {
			return true;
		}

		String propTypeName = config.getProperty(PROP_NAME_PROPERTY_TYPE);
		if (ObjectsUtil.enumFromString(PropertyType.class, propTypeName,
				null) == null) {
			errorStream.println("Failed to load a property type "
					+ "corresponding to '" + propTypeName + "' from " + config
					+ ".");
			return true;
		}

		return false;
	}

	@Override
	public final void setConfiguration(Configuration config) {
		super.setConfiguration(config);
		// A name that matches no PropertyType is stored as null, the case that
		// validateConfiguration reports.
		propType = ObjectsUtil.enumFromString(PropertyType.class,
				config.getProperty(PROP_NAME_PROPERTY_TYPE), null);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		T currentValue = getCurrentValue(scope);
		// A null current value prints nothing at all, not even the default attribute.
		if (currentValue == null) {
			return;
		}

		out.print(getPrintValue(scope, currentValue, propType));
	}

	protected abstract T getCurrentValue(Scope scope);

	private final String getPrintValue(Scope scope, T value,
			PropertyType propType) {
		String result = getResult(scope, value, propType);
		// For example, a result of "  " prints the default attribute when defaultOnBlank="true",
		// and prints the blanks unchanged when it is not set.
		if (isUndefinedValue(scope, result)) {
			return getDefaultValue(scope);
		}
		return result;
	}

	protected abstract String getResult(Scope scope, T value,
			PropertyType propType);

	protected final boolean shouldUseFilterUrl(Scope scope) {
		return scope.getBooleanProperty(VAR_SHOULD_FILTER, false);
	}

	private final boolean isUndefinedValue(Scope scope, String value) {
		if (value == null) {
			return true;
		} else if (StringUtils.isBlank(value) && useDefaultOnBlank(scope)) {
			return true;
		} else {
			return false;
		}
	}

	private final String getDefaultValue(Scope scope) {
		// With no default attribute, an undefined value prints as the empty string.
		return getAttributeValue("default", scope, "");
	}

	private final boolean useDefaultOnBlank(Scope scope) {
		return NativeTypeConversion.stringToBoolean(
				getAttributeValue("defaultOnBlank", scope), false);
	}

}
