/*
 * Edits an age or interval setting that is stored as a single string: empty for the default,
 * "none", or an Age encoding built from a unit and a number. The private Editor's process reads
 * the form's "limit" choice and writes the store. Its modifyScope reads the store back, decides
 * which choice is selected, and fills the template with the choices, the number and unit to show,
 * and a display string. When no valid age is stored, the number and unit shown come from a
 * two-year default.
 */
package com.bralatix.settings.special;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.Age;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.html.SimplestSelectOption;

import java.util.Arrays;

/**
 * A setting type for specifying an age or interval, using a numeric value and a time units
 * selection (such as days, months, years).
 */
@Beta
public final class AgeSetting extends Setting {

    private static final class Editor extends AbstractSettingEditor {

        private static final String PARAM_NAME_LIMIT_VALUE = "value";
        private static final String PARAM_NAME_LIMIT_UNITS = "units";

        /**
         * Joins the two form fields as "unit:value" and parses that with Age.fromEncoding,
         * returning the parsed age's own encoding. checkNotBlankX rejects blank fields, and an
         * unparseable combination throws IllegalArgumentException. process turns any
         * RuntimeException from here into the editor's error message.
         */
        private static final String getValidatedLimitValue(GetProperty form) {
            String unit  = SimpleProperties.loadString(form,  PARAM_NAME_LIMIT_UNITS);
            String value = SimpleProperties.loadString(form,  PARAM_NAME_LIMIT_VALUE);

            StringUtil.checkNotBlankX(unit, "limit time unit");
            StringUtil.checkNotBlankX(value, "limit value");

            final Age age = Age.fromEncoding(unit + ':' + value);
            if (age == null) {
                throw new IllegalArgumentException("Unrecognized age " + value + " " + unit + ".");
            }

            return age.getEncoding();
        }

        /**
         * The textual display name to use for the editor option that allows administrators
         * to input an absolute, numeric limit.
         */
        private final String optionLimitDisplayName;

        /**
         * Used only to fill the number and unit fields when nothing valid is stored; this class
         * never writes it to the store.
         */
        private static final Age getDefaultAge() {
            return Age.getInstance(Age.Units.YEARS, 2L);
        }

        private Editor(SettingContainer container, Setting setting) {
            super(container, setting);
            // Read once per editor and used both as the label of the "limit" choice and as its own
            // template variable.
            this.optionLimitDisplayName = SimpleProperties.loadString(setting.getConfiguration(), "option_limit_display_name");
        }

        @Override
        public final boolean process(GetProperty form, GetPutProperty store) {
            String limitType = SimpleProperties.loadString(form, "limit");
            // A missing "limit" field means nothing was submitted, so the stored value is left as
            // it is and the call still succeeds.
            if (limitType == null) {
                // nothing present in the form; no change
                return true;

            } else if (limitType.isBlank()) {
                // explicitly clearing the setting
                SimpleProperties.saveString(store, null, null);
                return true;

            } else {
                // Each accepted choice writes under the null key, the setting's own slot, which
                // modifyScope reads back with the same null key.
                switch (limitType) {
                    case "none" -> {
                        store.putProperty(null, "none");
                        return true;
                    }

                    case "limit" -> {
                        try {
                            // If validation throws, putProperty is never reached, so the previous
                            // stored value survives and false is returned with the exception
                            // message.
                            store.putProperty(null, getValidatedLimitValue(form));
                            return true;
                        } catch (RuntimeException e) {
                            this.mainErrorMessage = e.getMessage();
                            return false;
                        }
                    }

                    // Any other non-blank value is reported as an error and the store is not
                    // touched.
                    default -> {
                        this.mainErrorMessage = "No recognized value was specified.";
                        return false;
                    }
                }
            }
        }

        @Override
        public final boolean modifyScope(Scope scope, GetProperty store) {
            if (!super.modifyScope(scope, store)) {
                return false;
            }

            // The stored value arrives trimmed and empty rather than null when absent, so the
            // branches below compare it directly.
            final String encoding = SimpleProperties.loadTrimmedOrEmpty(store, null);

            final String limitValue;
            final Age age;

            if (encoding.isEmpty()) {
                limitValue = "";
                age = null;
            } else if ("none".equals(encoding)) {
                limitValue = "none";
                age = null;
            } else {
                age = Age.fromEncoding(encoding);
                // A stored string that Age.fromEncoding cannot parse is shown as the "none" choice
                // instead of failing; the store itself is not changed.
                limitValue = age == null ? "none" : "limit";
            }

            // Example: with an empty store or "none", the number and unit fields still show 2
            // years, so switching to "limit" starts from that value.
            final Age displayedAge = age == null ? getDefaultAge() : age;

            scope.setVariable("limitOptions", ImmutableList.of(
                new SimplestSelectOption("", i18n.core("Default") + " (" + i18n.core("None") + ")"),
                new SimplestSelectOption("none", i18n.core("None")),
                new SimplestSelectOption("limit", optionLimitDisplayName)));

            // Which of the limit options is selected
            scope.setVariable("limitValue", limitValue);

            // What text to use for the selection
            scope.setVariable("optionLimitDisplayName", optionLimitDisplayName);

            // The numeric value and units shown for the "limit" option
            scope.putLongProperty("value", displayedAge.getValue());
            // The unit is passed as the string form of its encoding, which matches the option
            // values built below from the same getEncoding call.
            scope.putProperty("unitsValue", String.valueOf(displayedAge.getUnits().getEncoding()));

            // What various units are available?
            scope.setVariable("unitsOptions", ImmutableList.copyOf(
                    Arrays.stream(Age.Units.values())
                            .map(u -> new SimplestSelectOption(String.valueOf(u.getEncoding()), u.getDisplayName()))
                            .iterator()
            ));

            // The text to display for the maximum age
            scope.putProperty("maxAgeDisplay", displayedAge.toString());

            return true;
        }
    }

    public AgeSetting(Configuration config) {
        super(config);
    }

    @Override
    public final SettingEditor getEditor(SettingContainer container) {
        return new Editor(container, this);
    }

}
