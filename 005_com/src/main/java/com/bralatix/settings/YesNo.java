package com.bralatix.settings;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;

/**
 * A yes/no variable setting.
 * 
 *
 */
public class YesNo extends Select {
    
    /**
     * Setting editor for YesNo settings.
     * 
     *
     */
    public static class YesNoEditor extends SingleSelectEditor {
        
        /** Should the values be inverted? A user-facing <code>true</code> value should be saved as <code>false</code>, 
         * and vice versa. */
        protected boolean invertValues = false;
        
        @Override
        public void init(Setting setting) {
            super.init(setting);
            // Read before the options are added, because the labels depend on it.
            this.invertValues = shouldInvertValues(setting);
            // Stored values stay "true"/"false"; only the labels swap when inverted, so "true" is
            // shown as "no".
            this.addOption("true", i18n.core(this.invertValues ? "no" : "yes"));
            this.addOption("false", i18n.core(this.invertValues ? "yes" : "no"));
        }
        
        @Override
        public boolean modifyScope(Scope scope, GetProperty store) {
            if(!super.modifyScope(scope, store)) {
                return false;
            }
            
            // With inversion the template sees value_true="false" and value_false="true"; without
            // it, the plain pair.
            scope.setVariable("value_true", Boolean.toString(this.invertValues ? false : true));
            scope.setVariable("value_false", Boolean.toString(this.invertValues));
            return true;
        }
        
        /** Should the values be inverted? A user-facing <code>true</code> value should be saved as <code>false</code>, 
         * and vice versa. */
        protected boolean shouldInvertValues(Setting setting) {
            // Reads the "invertvalues" configuration flag, false when absent; subclasses may
            // override this to force a value.
            return SimpleProperties.loadBoolean(setting.getConfiguration(), "invertvalues", false);
        }
    }

    @Override
    public SettingEditor getEditor(SettingContainer container) {
        SettingEditor editor = new YesNoEditor();
        editor.init(this);
        return editor;
    }
}
