/*
 * Include tag that reads its target from the property store through an inner ConfigValue, and uses
 * the configuration's default property when that lookup is blank.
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
 * This implementation of an {@link IncludeTag} uses the configuration and
 * attributes to determine the target.
 *
 */
public final class ConfigInclude extends DynamicIncludeTag {

    private final ConfigValue value = new ConfigValue();

    public ConfigInclude() {
        super();
    }

    @Override
    public final void setConfiguration(final Configuration config) {
        super.setConfiguration(config);
        value.setConfiguration(config);
    }

    @Override
    public final void addAttribute(final Attribute attr) {
        super.addAttribute(attr);
        // Attributes are forwarded so that the inner ConfigValue sees the same name, default and
        // urldecode settings as this tag.
        value.addAttribute(attr);
    }

    @Override
    protected boolean isStaticInclude() {
        return true;
    }

    @Override
    protected final String getTarget(final Scope s) {
        String ret = value.getValue(s);
        // Blank covers null, empty and whitespace-only text, so a missing store, a missing
        // property or an empty value all fall back to the configured default, which may itself be
        // null.
        if (StringUtils.isBlank(ret)) {
            ret = SimpleProperties.loadString(getConfiguration(), "default");
        }
        return ret;
    }

    @Override
    protected Predicate<Attribute> getAutoAttributeVariableSetterRules(final Scope s) {
        return new IncludeTag.DefaultAutoAttributeVariableSetterRules("name");
    }

}
