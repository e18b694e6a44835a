/*
 * Writes the URL for the current LabelName in the scope, or a single "#" when no LabelName is
 * current. The URL is built by the scope's URL generator from the label name and a status code.
 * The status comes from the "status" configuration property, parsed once per tag instance and
 * cached in a field. Only when that property is absent is the "status" attribute parsed, on each
 * evaluation.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import com.bralatix.sdk.tag.LabelNameTag;

/**
 * Writes the URL for the current LabelName, or "#" if there is none.
 *
 */
public class LabelNameUrl extends Tag {
    public LabelNameUrl(Configuration config) {
        super(config);
    }

    
    public static final String ATTR_STATUS = "status";
    public static final String PROP_NAME_STATUS = "status";
    public static final int CONFIG_STATUS_NOT_CHECKED = -1;
    public static final int CONFIG_STATUS_UNDEFINED = -2;
    
    public static final int parseStatusAttribute(String statusName) {
        return Label.Status.name2code(statusName);
    }
    
    /**
     * Starts at the not-checked sentinel; getStatus replaces it on first use with either the
     * undefined sentinel or a parsed code.
     */
    private int statusFromConfiguration = CONFIG_STATUS_NOT_CHECKED;
    
    public void eval(Scope scope, PrintWriter out) throws IOException {
        LabelName labelName = LabelNameTag.getCurrentLabelName(scope);
        if (labelName == null) {
            out.write('#');
            return;
        }
        out.write(scope.getCurrentUrlGenerator().labelChanged(labelName, getStatus(scope)));
    }
    
    private final void fillInStatusFromConfiguration() {
        String statusName = getConfiguration().getProperty(PROP_NAME_STATUS);
        if (statusName == null) {
            statusFromConfiguration = CONFIG_STATUS_UNDEFINED;
        } else {
            statusFromConfiguration = parseStatusAttribute(statusName);
        }    
    }
    
    protected int getStatus(Scope scope) {
        if (statusFromConfiguration == CONFIG_STATUS_NOT_CHECKED) {
            fillInStatusFromConfiguration();
        }
        if (statusFromConfiguration == CONFIG_STATUS_UNDEFINED) {
            // For example, with no status property configured and status="x" on the tag, each call
            // returns Label.Status.name2code("x"); a missing attribute passes null to it instead.
            return parseStatusAttribute(getAttributeValue(ATTR_STATUS, scope, null));
        } else {
            return statusFromConfiguration;
        }
    }
}
