package com.bralatix.sdk.sdl.tag;

/**
 * Interface to allow values in a select option list to have separate
 * label and value attributes in the select option tag.
 * <p>
 * This is also the base interface for option groups.
 */
public interface SelectOption {

    /**
     * Get the label attribute to be used for this option.
     * <p>
     * Note that the label must not have any values escaped.
     *
     * @return the value to be used for the optional label attribute.
     */
    public abstract String getLabel();

    /**
     * Get the value attribute to be used for this option.
     * <p>
     * If this method returns anything other than <code>null</code>, then the
     * select tag escapes characters in the value that are not allowed in HTML
     * option values (e.g. double quotes).
     *
     * @return the value to be used for the optional value attribute
     */
    public abstract String getValue();
}
