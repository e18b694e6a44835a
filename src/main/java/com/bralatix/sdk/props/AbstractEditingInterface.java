/*
 * Holds editing metadata for a property: label, description, tip, default value and a cookie flag.
 * Each setter returns this, so an instance can be set up in one chained expression.
 */
package com.bralatix.sdk.props;

public abstract class AbstractEditingInterface implements PropEditingInterface {

    private String label_ = null;
    private String desc_ = null;
    private String tip_  = null;
    /**
     * The default starts as an empty string, while label, description and tip start as null.
     */
    private String default_ = "";
    private boolean cookie_ = false;

    /**
     * Only the label is set here; the other fields keep their initial values.
     */
    public AbstractEditingInterface(String label) {
        label_ = label;        
    }

    /**
     * Setters return the base type, so chaining a subclass-only method after one needs a cast.
     */
    public AbstractEditingInterface setDefault(String def) {
        default_ = def;
        return this;
    }

    public String getDefault() {
        return default_;
    }

    public AbstractEditingInterface setLabel(String label) {
        label_ = label;
        return this;
    }

    public String getLabel() {
        return label_;
    }

    public AbstractEditingInterface setDescription(String desc) {
        desc_ = desc;
        return this;
    }

    public String getDescription() {
        return desc_;
    }

    public AbstractEditingInterface setTip(String tip) {
        tip_ = tip;
        return this;
    }

    public String getTip() {
        return tip_;
    }

    public AbstractEditingInterface setCanPutInCookie(boolean cookie) {
        cookie_ = cookie;
        return this;
    }

    public boolean getCanPutInCookie() {
        return cookie_;
    }
    
}
