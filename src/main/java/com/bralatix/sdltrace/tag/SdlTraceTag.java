package com.bralatix.sdltrace.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

import tsi.sdk.sdl.SdlTrace_;

/**
 * Always true, so its body always renders after applying the enable and reset settings.
 */
public class SdlTraceTag extends BooleanScopeTag {
    public SdlTraceTag(Configuration config) {
        super(config);
    }

    
    //attribute that resets the trace data
    private static final String ATTR_RESET = "reset";
    
    //attribute that turns tracing on or off
    private static final String ATTR_ENABLE = "enable";

    /**
     * It looks for the SDL attributes described above and takes appropriate action.
     */
    public boolean isTrue(Scope scope) {
        //first check enable, then reset
        String enableValue = getAttributeValue("enable", scope, "");
        
        // An empty or missing enable leaves the tracing state unchanged; an unparsable value
        // enables it.
        if (enableValue.length() > 0) {
            SdlTrace_.setEnabled(NativeTypeConversion.string2boolean(enableValue, true));
        }
        boolean reset = NativeTypeConversion.string2boolean(getAttributeValue("reset", scope), false);
        // Reset runs after enable so a single tag can switch tracing and clear data together.
        if (reset) {
            SdlTrace_.reset();
        }

        //update the scope
        SdlTrace_.modifyScope(scope);
        
        return true;
    }
}
