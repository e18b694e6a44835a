/*
 * Base for configurable directive rules, holding the matching mode that subclasses load and save
 * alongside their own properties. loadInstance reads the mode from the namespace and saveInstance
 * writes its name back; the subclasses call both through super before handling their own fields.
 */
package com.bralatix.sdk.mail.input;

import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

public abstract class DirectiveRule implements ComplexProperty {
    
    public enum Mode {
        FIRST,
        LAST,
        ALL;
        
        /**
         * Matches an enum name ignoring case, e.g. "all" gives ALL; null or an unmatched string
         * gives defaultValue.
         */
        public static final Mode fromString(String spec, Mode defaultValue) {
            if (spec == null) {
                return defaultValue;
            }
            
            for (final Mode mode : values()) {
                if (mode.name().equalsIgnoreCase(spec)) {
                    return mode;
                }
            }
            
            return defaultValue;
        }
    }
    
    public static final String PROP_NAME_MODE = "mode";

    private volatile Mode mode;

    @Override
    public boolean loadInstance(GetProperty namespace) {
        // A missing or unrecognized mode falls back to LAST, so this base load always succeeds.
        mode = Mode.fromString(SimpleProperties.loadString(namespace, PROP_NAME_MODE), Mode.LAST);
        
        return true;
    }
    
    @Override
    public void saveInstance(GetPutProperty namespace) {
        // mode is set only by loadInstance, so a save needs a load to have run first.
        SimpleProperties.saveString(namespace, PROP_NAME_MODE, mode.name());
    }
    
    public Mode getMode() {
        return mode;
    }
    
    @Override
    public String toString() {
        return "Directive Rule (" + getMode() + " matching mode)";
    }
}
