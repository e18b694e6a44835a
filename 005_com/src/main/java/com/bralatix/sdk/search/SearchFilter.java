package com.bralatix.sdk.search;

import com.bralatix.sdk.sdl.SDL;

/**
 * {@code SearchFilter} describes a single search filter entry case that is a list of {@link SearchFilterTerm} objects joined by a {@link Type}.
 */
@SDL(tag = "search.filter")
public interface SearchFilter
{

    /**
     * Enumeration of the supported filter list types.
     */
    public static enum Type
    {
        ANY(0),
        ALL(1),
        /**
         * NONE is -1 while ANY and ALL are 0 and 1; toString() emits these numbers, so changing a
         * value changes the string sent in native requests.
         */
        NONE(-1);

        /**
         * Gets the underlying integer value of this type.
         */
        public final int value;

        /**
         * Constructs an instance with the given integer value.
         * 
         * @param value
         *            The integer value
         */
        private Type(int value)
        {
            this.value = value;
        }

        /**
         * This is equivalent to {@code String.valueOf(value)}. I.e. it returns the same String that native code uses to represent integer search filter
         * type values when making requests to the TeamPage server. Therefore, enumerations of this type can be converted to native-compatible strings
         * and used by any Java APIs that need option types specified as strings (such as any {@link RequestData}-based APIs).
         */
        @Override
        public final String toString()
        {
            // Returns "0", "1" or "-1", never the constant name, so name() must be used where the
            // enum name is wanted.
            return String.valueOf(value);
        }
    }

    /**
     * Returns the type of operation used to join the terms in this filter entry.
     * 
     * @return The type of operation used to join the filter terms.
     */
    public Type getType();

    /**
     * Get the encoding of this filter term, using native conventions.
     * 
     * @return The encoding of this filter term using native conventions.
     */
    public String getEncoding();

    /**
     * Get the list of operands or sub-expressions joined by this logical operation.
     * 
     * @return The list of operands or sub-expressions joined by this logical operation.
     */
    public SearchFilterTerm[] getFilterTerms();
}
