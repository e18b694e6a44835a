/*
 * Includes a template whose target is chosen at evaluation time from configuration. A wrapped
 * ConfigValue tag, given the same attributes as this tag, supplies the target, and the
 * configuration's default property is used when that value is blank.
 */
package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DynamicIncludeTag;
import com.bralatix.sdk.sdl.tag.lang.IncludeTag;

import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * {@code ConfigInclude} allows for the evaluation of a dynamically defined target (via configuration).
 *
 */
public final class ConfigInclude extends DynamicIncludeTag {

	private final ConfigValue value;

	/**
	 * Creates a new instance.
	 * @param config the configuration for this tag
	 */
	public ConfigInclude(Configuration config) {
		super(config);
		value = new ConfigValue(config);
	}

	@Override
	public final void addAttribute(Attribute attribute) {
		super.addAttribute(attribute);
		// Without this forwarding the inner value tag would see none of the attributes written on
		// the include.
		value.addAttribute(attribute);
	}

	@Override
	protected final IncludeTargetProvider getIncludeTargetProvider() {
		return includeTargetProvider;
	}

	@Override
	protected Predicate<Attribute> getAutoAttributeVariableSetterRules(Scope scope) {
		return new IncludeTag.DefaultAutoAttributeVariableSetterRules("name");
	}

	/**
	 * Reports itself as not static because the target depends on the scope of each evaluation.
	 */
	private final IncludeTargetProvider includeTargetProvider = new IncludeTargetProvider() {
		@Override
		public final boolean isStatic() {
			return false;
		}

		@Override
		public final String getTargetTemplateSpecification(Scope scope) {
			String targetSpec = value.getValue(scope);
			// Null, empty and whitespace-only values all fall through, so a value of "  " is
			// ignored in favour of the configured default.
			if (StringUtils.isNotBlank(targetSpec)) {
				return targetSpec;
			}
			return SimpleProperties.loadString(getConfiguration(), "default");
		}
	};
}
