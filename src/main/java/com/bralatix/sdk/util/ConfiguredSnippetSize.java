/*
 * Supplies the three snippet limits by reading integers from a property source on every call,
 * falling back for each limit to the matching value of another SnippetSize. The standard factory
 * uses fixed property names, and the custom factory lets the caller choose them.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

public final class ConfiguredSnippetSize implements SnippetSize {
	
	/**
	 * Property names used by createStandardInstance.
	 */
	private static final String STANDARD_PROPERTY_NAME_MAXIMUM_RESULT_LENGTH = "max_result_length";
	
	private static final String STANDARD_PROPERTY_NAME_MAXIMUM_ADJACENT_WORDS = "max_adjacent_words";
	
	private static final String STANDARD_PROPERTY_NAME_MAXIMUM_BETWEEN_WORDS = "max_between_words";
	
	private final GetProperty props;
	private final SnippetSize defaults;
	private final String maxResultLengthPropName;
	private final String maxAdjacentWordsPropName;
	private final String maxBetweenWordsPropName;
	
	public static final ConfiguredSnippetSize createStandardInstance(final GetProperty props, final SnippetSize defaults) {
		return new ConfiguredSnippetSize(
			props,
			defaults,
			STANDARD_PROPERTY_NAME_MAXIMUM_RESULT_LENGTH,
			STANDARD_PROPERTY_NAME_MAXIMUM_ADJACENT_WORDS,
			STANDARD_PROPERTY_NAME_MAXIMUM_BETWEEN_WORDS
		);
	}
	
	public static final ConfiguredSnippetSize createCustomInstance(
		final GetProperty props,
		final SnippetSize defaults,
		final String maxResultLengthPropName,
		final String maxAdjacentWordsPropName,
		final String maxBetweenWordsPropName
	) {
		return new ConfiguredSnippetSize(
			props,
			defaults,
			maxResultLengthPropName,
			maxAdjacentWordsPropName,
			maxBetweenWordsPropName
		);
	}
	
	private ConfiguredSnippetSize(
		final GetProperty props,
		final SnippetSize defaults,
		final String maxResultLengthPropName,
		final String maxAdjacentWordsPropName,
		final String maxBetweenWordsPropName
	) {
		this.props = props;
		this.defaults = defaults;
		this.maxResultLengthPropName = maxResultLengthPropName;
		this.maxAdjacentWordsPropName = maxAdjacentWordsPropName;
		this.maxBetweenWordsPropName = maxBetweenWordsPropName;
	}
	
	@Override
	public final int getMaxResultLength() {
		// Looked up on each call, so a changed property takes effect without a new instance; for
		// example max_result_length=200 returns 200, and when the property is absent the result
		// comes from defaults, which is consulted on every call.
		return SimpleProperties.loadInt(props, maxResultLengthPropName, defaults.getMaxResultLength());
	}
	
	@Override
	public final int getMaxAdjacentWords() {
		return SimpleProperties.loadInt(props, maxAdjacentWordsPropName, defaults.getMaxAdjacentWords());
	}
	
	@Override
	public final int getMaxBetweenWords() {
		return SimpleProperties.loadInt(props, maxBetweenWordsPropName, defaults.getMaxBetweenWords());
	}
	
}
