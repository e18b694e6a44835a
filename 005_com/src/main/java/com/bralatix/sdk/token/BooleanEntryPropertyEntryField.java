/*
 * Reads a boolean entry property as a single-valued token field. Text is parsed with a
 * configurable default_value and wrapped as BooleanValue. Differences are reported as one value
 * rather than a list and are formatted by a yes/no template.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;

import org.apache.commons.lang3.StringUtils;

/**
 * Token {@link EntryField} to access Traction Entry property fields of boolean type.
 * 
 */
public final class BooleanEntryPropertyEntryField extends AbstractEntryPropertyEntryField<Boolean> {

	private static final String PROP_NAME_DEFAULT_VALUE = "default_value";
	
	@Override
	public SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValueText) {
		
		// Blank search text is kept as a string search value instead of being parsed, so it does
		// not quietly become the default boolean.
		if (StringUtils.isBlank(filterSearchTermValueText)) {
			return createSimpleStringSearchValue(filterSearchTermValueText);
		
		} else {
			return new SimpleStaticValue<>(getSingleObject(filterSearchTermValueText));
		}
	}
	
	@Override
	protected final String getDefaultDiffFormatSdlTemplateSpecification() {
		return "com.bralatix.sdl.token.feedsummary#format-yesno";
	}
	
	@Override
	protected final boolean differenceAsList() {
		return false;
	}

	@Override
	protected final Value<Boolean> createValue(Boolean object) {
		return new BooleanValue(object);
	}

	@Override
	protected final Boolean getSingleObject(String text) {
		// Text that does not convert to a boolean yields the value of the default_value
		// configuration property instead.
		return NativeTypeConversion.stringToBoolean(text, getDefaultValue());
	}

	/**
	 * @return the boolean value used when this field's configured property value is not present.
	 */
	private final boolean getDefaultValue() {
		return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_DEFAULT_VALUE);
	}
	
}
