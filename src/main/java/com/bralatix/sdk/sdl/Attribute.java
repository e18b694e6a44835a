package com.bralatix.sdk.sdl;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents an attribute in a parsed SDL tag.
 */
public interface Attribute {

    /**
     * Gets the attribute name.
     *
     * @return the name or null if this is an unnamed attribute that should be
     *         used to set the unnamed attribute of the containing tag.
     *
     * @see #isUnnamed()
     */
    public String getName();

    /**
     * Gets the attribute value as a parsed template.
     *
     * @return the parsed template, which may consist of just fixed text.
     */
    public Template getValue();

    /**
     * Evaluates the attribute with the specified scope.
     *
     * @param scope the scope to use when evaluating.
     *
     * @return the evaluated attribute.
     */
    public String eval(Scope scope);

    /**
     * Indicates that this attribute consists of fixed text without any SDL tags.
     *
     * @return true or false
     */
    public default boolean isFixedText() {
        return false;
    }

    /**
     * Gets the fixed text contained in the attribute without any SDL tags. Only
     * will be non-null if {@link #isFixedText()} is true.
     *
     * @return the text of the attribute or null.
     */
    public default String getFixedText() {
        return null;
    }

    /**
     * True if this attribute is an unnamed attribute that can be passed into the
     * default attribute of the containing {@link Tag}.
     *
     * @return true or false.
     */
    public default boolean isUnnamed() {
        // Both null and "" count as unnamed, so an attribute with an empty name feeds the tag's
        // default attribute.
        return StringUtils.isEmpty(getName());
    }
}
