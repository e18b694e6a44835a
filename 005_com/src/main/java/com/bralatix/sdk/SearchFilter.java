package com.bralatix.sdk;

import com.bralatix.sdk.sdl.SDL;

/**
 * A search filter indicates whether the search results of a certain type can be kept, or removed.
 *
 */
@SDL(tag = "search.filter")
public interface SearchFilter {

    /**
     * Matching modes, each with an int that toString returns in place of the enum name.
     */
    public static enum Type {
        /**
         * Value 0.
         */
        ANY(0),
        /**
         * Value 1.
         */
        ALL(1),
        /**
         * Value -1, the only negative one.
         */
        NONE(-1);

        /**
         * Public and not final, so it can be reassigned at runtime.
         */
        public int value;
        /**
         * Enum constructors are implicitly private; the modifier only states it.
         */
        private Type(int value) {
            this.value = value;
        }

        /**
         * Callers that print a Type get "0", "1" or "-1", not "ANY", "ALL" or "NONE".
         */
        @Override
        public String toString() {
            // Gives the numeric form, e.g. NONE becomes "-1".
            return String.valueOf(value);
        }
    }

    /**
     * A filter 'definition' -- a comma-separated list of terms.
     * @return a set of elements, comma-separated.
     */
    public String getEncoding();

    /**
     * How the filter terms combine.
     */
    public Type getType();

    /**
     * The filter terms with all positions resolved.
     * @param context the current request context
     * @return the array of filter terms.
     */
    public SearchFilterTerm[] getFilterTerms(Context context);
}
