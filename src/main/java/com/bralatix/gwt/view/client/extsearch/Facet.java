package com.bralatix.gwt.view.client.extsearch;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONNull;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.bralatix.gwt.traction.client.ViewContent;

import java.util.ArrayList;

/**
 * Represents a single Facet. Consists of an ArrayList of all the
 * {@link FacetBucket} items it contains.
 * 
 *
 */
public class Facet implements ViewContent {
    
    private String fieldName;
    private String displayName;
    private int hits;
    /**
     * The list is created at declaration, so even an instance made with the no-argument
     * constructor starts with an empty list, never null.
     */
    private ArrayList<FacetBucket> buckets = new ArrayList<FacetBucket>();
    
    public Facet() {
    }
    
    /**
     * Create new Facet instance.
     * 
     * @param fieldName "UNIQUE_NAME"
     * @param displayName "Display Name"
     * @param hits the total number of hits
     */
    public Facet(String fieldName, String displayName, int hits) {
        this.fieldName = fieldName;
        this.displayName = displayName;
        this.hits = hits;
    }

    /**
     * @return the field name
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * @return the display name (if there is one), maybe null
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the total number of hits for all {@link FacetBucket}s
     */
    public int getHits() {
        return hits;
    }

    /**
     * @return the individual {@link FacetBucket} buckets
     */
    public ArrayList<FacetBucket> getBuckets() {
        // This returns the live list, not a copy; callers that sort it in place change the facet's
        // order.
        return buckets;
    }
    
    /**
     * method to add a {@code bucket} to the collection of buckets for this
     * Facet.
     * 
     * @param bucket the {@link FacetBucket} to add to the collection
     */
    public void addBucket(FacetBucket bucket) {
        buckets.add(bucket);
    }

    /**
     * convert the facet and its buckets to a {@link JSONObject}.
     * 
     * @return {@link JSONObject} representation for this facet object
     */
    public JSONObject toJSON() {
        JSONObject ret = new JSONObject();
        // Per the getter's own note, displayName may be null, and that null value is written
        // as a JSON null.
        ret.put("fieldname", new JSONString(this.fieldName));
        ret.put("displayname", this.displayName == null ? JSONNull.getInstance() : new JSONString(this.displayName));
        ret.put("hits", new JSONNumber(hits));
        
        JSONArray arr = new JSONArray();
        // Buckets keep their insertion order in the array, whatever sort the dialog is showing.
        for(int i = 0; i<buckets.size(); i++) {
           arr.set(i, buckets.get(i).toJSON()); 
        }
        ret.put("buckets", arr);
        return ret;
    }
    
}
