/*
 * Suggests durations: a blank query offers the configured default list, otherwise one option
 * parsed from the text. Options carry hours as their value and text formatted by
 * Global.durationResources as their name. fromQuery builds an option from typed text, and
 * fromValue builds one from an hour string.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;

public class DurationOracle extends TractionSuggestOracle<DurationOption> {
    
    /**
     * Comma-separated hour values, replaceable through the "defaultOptions" config key.
     */
    private String        defaultOptions = ".5,1,2,4,8";

    public void setup (GetProperty config) {
        this.defaultOptions = ParseProperty.asString(config, "defaultOptions", defaultOptions);
    }

    @Override
    public void getSuggestions (String query, int resultCount) {
        ArrayList<DurationOption> results;
        if (GwtUtil.isBlank(query)) {
            results = defaults();
        } else {
            results = new ArrayList<DurationOption>();
            results.add(fromQuery(query));
        }
        
        gotSuggestions(query, results);
    }
    
    private ArrayList<DurationOption> defaults () {
        // Each entry keeps its own string as its value.
        ArrayList<String> values = NativeTypeConversion.string2list(defaultOptions);
        ArrayList<DurationOption> ret = new ArrayList<DurationOption>(values.size());
        
        for (String value: values) {
            ret.add(fromValue(value));
        }
                
        return ret;
    }

    /**
     * Parses typed text into an option whose value is the duration in hours.
     * @param query
     * @return
     */
    public DurationOption fromQuery (String query) {
        int timeInMinutes = Global.durationResources.parseTimeInMinutes(query);
        String formattedDuration = Global.durationResources.getFormattedDuration(timeInMinutes);
        
        // Minutes are converted back to hours as a double string: 90 gives "1.5" and 60 gives
        // "1.0", so parsed values can differ in form from default values such as "1".
        return new DurationOption(String.valueOf(((double)timeInMinutes)/60), formattedDuration);
    }
    
    /**
     * Creates an option from a value given in hours.
     * @param valueTimeInHours
     * @return
     */
    public DurationOption fromValue (String valueTimeInHours) {
        double timeInHours = GwtUtil.parseFloat(valueTimeInHours);
        // Hours to minutes, truncated: ".5" gives 30.
        String formattedDuration = Global.durationResources.getFormattedDuration((int)(timeInHours * 60));
                
        return new DurationOption(valueTimeInHours, formattedDuration);
    }
    
    @Override
    public String getResultName (String query, DurationOption result) {
        return result.getDisplayText();
    }


    @Override
    public String getResultValue (DurationOption result) {
        // The hour string becomes the submitted value.
        return result.getValue();
    }
}
