/*
 * A duration choice pairing a value string (hours, as created by DurationOracle) with display
 * text, which also serves as its edit text.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.HasDisplayValuePair;

public class DurationOption implements HasDisplayValuePair {

    private String value;
    private String displayText;
    
    public DurationOption (String value, String displayText) {
        this.value = value;
        this.displayText = displayText;
    }
    
    @Override
    public String getDisplayText() {
        return displayText;
    }
    
    @Override
    public String getValue() {
        return value;
    }
    
    public String getEditText () {
        return displayText;
    }
}
