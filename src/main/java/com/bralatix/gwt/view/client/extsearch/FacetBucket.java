package com.bralatix.gwt.view.client.extsearch;

import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Comparator;

/**
 * {@link IsSerializable} bucket for individual facet filters.
 * 
 */
public class FacetBucket implements IsSerializable {

    private String name;
    private String displayName;
    private int count;
    private String filter;

    public FacetBucket() {
    }

    /**
     * Create new Bucket instance.
     * 
     * @param name {@code String} UNIQUE_NAME for this bucket, should be a valid
     *            search query element.
     * @param displayName {@code String} user friendly display name for the
     *            bucket.
     * @param count {@code int} number of hits now in the filter.
     * @param filter {@code String} encoded string to use as the search filter.
     */
    public FacetBucket(String name, String displayName, int count,
            String filter) {
        this.name = name;
        this.displayName = displayName;
        this.count = count;
        this.filter = filter;
    }

    /**
     * @return the {@link String} UNIQUE_NAME for this bucket.
     */
    public String getName() {
        return name;
    }

    /**
     * @return the {@link String} user friendly display name for the bucket.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return {@code int} count for the bucket (number of hits in a click.)
     */
    public int getCount() {
        return count;
    }

    /**
     * @return {@link String} encoded representation for the filter.
     */
    public String getFilter() {
        return filter;
    }

    /**
     * method to marshall the bucket to a {@link JSONValue}.
     * 
     * @return {@link JSONValue} representation for this bucket object
     */
    public JSONValue toJSON() {
        JSONObject ret = new JSONObject();
        ret.put("name", new JSONString(this.name));
        ret.put("displayname", new JSONString(this.displayName));
        ret.put("count", new JSONNumber(count));
        ret.put("filter", new JSONString(this.filter));
        return ret;
    }

    /**
     * A null on either side always compares as -1, even when both sides are null. This breaks the
     * symmetry that Comparator expects, so buckets should not be null when sorting.
     */
    public static final class SortByNameComparator implements
            Comparator<FacetBucket> {
        public int compare(FacetBucket a, FacetBucket b) {
            // Compares the display names without regard to case, so "alpha" and "Alpha" sort as
            // equal.
            return a == null || b == null ? -1 : String.CASE_INSENSITIVE_ORDER
                    .compare(a.displayName, b.displayName);
        }
    }
}
