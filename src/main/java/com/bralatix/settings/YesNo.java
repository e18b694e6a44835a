/*
 * Offers a two-option select whose stored values are always the strings "true" and "false", with
 * the display labels swapped when the configuration property "invertvalues" is true. getEditor
 * builds a YesNoEditor, which reads that flag, registers both options, and in modifyScope passes
 * the stored string behind each label to the template.
 */
package com.bralatix.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;

/**
 * A select setting for rendering and saving a "yes/no" choice.
 */
public class YesNo extends Select {

    public static class YesNoEditor extends Select.SingleSelectEditor {
        protected final boolean invertValues;

        /**
         * Reads "invertvalues" from the setting's own configuration, falling back to false when
         * the property is absent.
         */
        protected static final boolean shouldInvertSettingValues(YesNo setting) {
            return SimpleProperties.loadBoolean(setting.getConfiguration(), "invertvalues", false);
        }

        public YesNoEditor(SettingContainer container, YesNo setting) {
            this(container, setting, shouldInvertSettingValues(setting));
        }

        public YesNoEditor(SettingContainer container, YesNo setting, boolean invertValues) {
            super(container, setting);
            this.invertValues = invertValues;

            // The option values are fixed and only the labels swap, so with inversion on, the
            // "true" option is labeled "no" and choosing "no" stores "true".
            addOption("true", i18n.core(invertValues ? "no" : "yes"));
            addOption("false", i18n.core(invertValues ? "yes" : "no"));
        }

        @Override
        public boolean modifyScope(Scope scope, GetProperty store) {
            if (super.modifyScope(scope, store)) {
                // the values stored for the "yes" and "no" options, depending on inversion
                scope.setVariable("value_true",  Boolean.toString(!invertValues));
                // Example: with invertValues true, value_true is "false" and value_false is
                // "true". Neither variable is set when the superclass rejects the scope.
                scope.setVariable("value_false", Boolean.toString(invertValues));

                return true;

            } else {
                return false;
            }
        }
    }

    public YesNo(Configuration config) {
        super(config);
    }

    @Override
    public SettingEditor getEditor(SettingContainer container) {
        return new YesNoEditor(container, this);
    }

}
