package com.bralatix.gwt.view.client.rpc;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.PutProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
* A view in the view engine represents a component of the GUI. A view result includes the
* name of the view, the content, and other properties. Reserved properties include:
* <ul>
* <li>output: Where the view output is to be written
* </ul>
* <p>
* name: The name of the view template associated with this view data.
* <p>
* content: The content that is intended for that view template.
* <p>
* properties: The view engine properties associated with this view template.
*/
public final class ViewData implements ViewContent, GetProperty, PutProperty {

    /* the view name */
    private String name;

    /* Properties as the view engine defines them */
    private HashMap<String, String> properties = new HashMap<String, String>();

    /**
     * Content lists keyed by name; stays null until the first addContent, so every reader must
     * accept a null map and a null list.
     */
    private HashMap<String, ArrayList<ViewContent>> content;

    public ViewData() {

    }

    public ViewData(String name) {
        this.name = name;
    }

    // GETTERS

    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the live property map; see also "isNewProperty".
     * 
     * @return the properties of this view
     */
    public HashMap<String, String> getProperties() {
        // Callers that change this map change the view directly; there is no copy.
        return properties;
    }

    public JavaScriptObject getPropertiesAsJavaScriptObject() {
        // TODO: this needs to be optimized.. probably not recreate each call
        JSONObject ret = new JSONObject();
        // A fresh JSON object is built on every call, costing time in proportion to the number of
        // properties.
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            ret.put(entry.getKey(), new JSONString(entry.getValue()));
        }
        return ret.getJavaScriptObject();
    }

    @Override
    public String getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public String[] getPropertyNames() {
        Set<String> keys = properties.keySet();
        return keys.toArray(new String[keys.size()]);
    }

    /**
     * 
     * @param key of the property
     * @param old previous view data, may be null
     * @return true if the property differs from the one in old, or old is null
     */
    public boolean isNewProperty(String key, ViewData old) {

        if (old == null) {
            return true;
        }

        String newvalue = properties.get(key);
        String oldvalue = old.properties.get(key);

        // Objects.equals makes two absent values count as unchanged, while a value added or
        // removed counts as new.
        return !Objects.equals(newvalue, oldvalue);

    }

    public ArrayList<ViewContent> getContent(String key) {
        return content != null ? content.get(key) : null;
    }

    public ViewContent getSingleContent(String key) {
        ArrayList<ViewContent> list = getContent(key);
        // An empty list and a missing key both yield null, so callers cannot tell them apart.
        return (list != null && list.size() > 0) ? list.get(0) : null;
    }

    /**
     * Get the child of the view if it is a views key
     * 
     * @param name Name of the child view
     * @return Child view
     */
    public ViewData getChildByName(String name) {
        ArrayList<ViewContent> children = getContent();

        if (children == null)
            return null;

        for (ViewContent content : children) {
            // The cast assumes everything under "views" is a ViewData; any other ViewContent there
            // throws ClassCastException, unlike getChildren, which skips it.
            ViewData view = (ViewData) content;

            if (name.equals(view.getName())) {
                return view;
            }

        }

        return null;
    }

    public ArrayList<ViewData> getChildrenByName(String name) {
        ArrayList<ViewData> ret = new ArrayList<ViewData>();

        ArrayList<ViewContent> children = getContent();
        if (children != null) {
            for (ViewContent content : children) {
                ViewData view = (ViewData) content;

                if (name.equals(view.getName())) {
                    ret.add(view);
                }
            }
        }

        return ret;
    }

    /**
     * Get the child views held under the views key
     * 
     * @return Child views
     */
    public ArrayList<ViewData> getChildren() {
        ArrayList<ViewData> ret = new ArrayList<ViewData>();
        ArrayList<ViewContent> children = getContent();

        if (children != null) {
            for (ViewContent child : children) {
                // Non-ViewData entries are skipped silently, so the result can be shorter than the
                // "views" list.
                if (child instanceof ViewData)
                    ret.add((ViewData) child);
            }
        }

        return ret;
    }

    /**
     * Get the content of views
     * 
     * @return Content of the view
     */
    public ArrayList<ViewContent> getContent() {
        return getContent("views");
    }

    public HashMap<String, ArrayList<ViewContent>> getAllContent() {
        return content;
    }

    public String getOutput() {
        return getProperty("output");
    }

    // HELPERS

    public void addView(String key, ViewData view) {
        addContent(key, view);
    }

    // SETTERS

    @Override
    public void putProperty(String key, String value) {

        // A null value removes the key, so the map never holds null values and getProperty returns
        // null only for absent keys.
        if (value == null) {
            properties.remove(key);
        }
        else {
            properties.put(key, value);
        }
    }

    public void putPropertyBoolean(String key, boolean value) {
        properties.put(key, value ? "true" : "false");
    }

    public void putPropertyInt(String key, int value) {
        properties.put(key, String.valueOf(value));
    }

    public void putPropertyLong(String key, long value) {
        properties.put(key, String.valueOf(value));
    }

    public void setOutput(String output) {
        putProperty("output", output);
    }

    public void addContent(String key, ViewContent c) {

        // The list is created on first use and kept in the map, so later calls for the same key
        // append to it in order.
        ArrayList<ViewContent> list = getContent(key);

        if (list == null) {

            if (content == null) {
                content = new HashMap<String, ArrayList<ViewContent>>();
            }

            list = new ArrayList<ViewContent>();

            content.put(key, list);
        }

        list.add(c);

    }

    public String toDebugString() {

        // getContent() may be null, which prints as "null".
        return "output=[" + getOutput() + "]" + " content=" + getContent();
    }

    /**
     * get the root data
     */
    public RootData getRootData() {
        // Throws ClassCastException if the first "rData" entry is not a RootData; returns null
        // when there is none.
        return (RootData) getSingleContent("rData");
    }

}
