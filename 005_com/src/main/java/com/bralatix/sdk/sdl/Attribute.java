package com.bralatix.sdk.sdl;

import org.apache.commons.lang3.StringUtils;

public interface Attribute {
    /**
     * The local name of the attribute.  This will be null if
     * the attribute is the default one, which is what is displayed
     * whenever an XML tag starts with '${'
     * @return the name
     */
    String getName();

    /**
     * The uncompiled string value of a tag (could be an expression)
     * @returns the value
     */
    Template getValue();

    /**
     * Evaluate this attribute against the data model
     */
    String eval(Scope scope);

    /**
     * @return true if the value is a constant string, false otherwise
     */
    boolean isFixedText();


    /**
     * Is this an unnamed attribute?
     */
    default boolean isUnnamed() {
        // StringUtils.isEmpty counts both null and "" as unnamed, so a default attribute with a
        // null name and one with an empty name behave alike.
        boolean ret = StringUtils.isEmpty(getName()) ? true : false;
        return ret;
    }
}
