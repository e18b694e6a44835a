/*
 * Edits an age limit stored as one string: empty for the default, "none", or an Age encoding.
 * process reads the "limit" choice and, for "limit", builds and validates an encoding from the
 * units and value form fields; any failure becomes mainErrorMessage and process returns false.
 * modifyScope does the reverse: it sorts the stored string into a select value and fills the unit
 * and value inputs. When no parseable age is stored, it falls back to two years so those inputs
 * are never empty.
 */
package com.bralatix.settings.special;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;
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
import com.bralatix.settings.Select;

import java.util.Arrays;

/**
 * A {@link Setting} for an {@link Age}.
 * <p>
 * 
 * 
 */
@SuppressWarnings("deprecation")
@Beta
public final class AgeSetting extends Setting {

    private static final class Editor extends AbstractSettingEditor {

        // Scope variable, parameter, and property names.

        private static final String PARAM_NAME_LIMIT_VALUE = "value";

        private static final String PARAM_NAME_LIMIT_UNITS = "units";

        // User-facing and stringified values.

        private final String optionLimitDisplayName;

        /**
         * Joins the units and value fields as "units:value" and parses that with Age.fromEncoding,
         * throwing when the result is null. It returns the parsed age's own encoding rather than
         * the raw input, so the stored form is always produced by Age.
         */
        private static final String getValidatedLimitValue(GetProperty form) {
            String unit = SimpleProperties.loadString(form, PARAM_NAME_LIMIT_UNITS);
            String value = SimpleProperties.loadString(form, PARAM_NAME_LIMIT_VALUE);
            StringUtil.checkNotBlankX(unit, "limit time unit");
            StringUtil.checkNotBlankX(value, "limit value");
            Age age = Age.fromEncoding(unit + ":" + value);
            if (age == null) {
                throw new IllegalArgumentException("Unrecognized age " + value + " " + unit + ".");
            }
            return age.getEncoding();
        }

        private static final Age getDefaultAge() {
            // Default to 2 years.
            return Age.getInstance(Age.Units.YEARS, 2L);
        }

        private Editor(SettingContainer container, Setting setting) {
            // One label serves as both the "limit" option text and its own scope variable.
            this.optionLimitDisplayName = SimpleProperties.loadString(setting.getConfiguration(), "option_limit_display_name");
        }

        @Override
        public final boolean process(GetProperty form, GetPutProperty store) {
            String limitType = SimpleProperties.loadString(form, "limit");

            // A missing "limit" field means nothing was submitted, so the stored value is kept.
            if (limitType == null) {
                return true;
            }

            if (limitType.isBlank()) {
                // A blank choice stores null, which corresponds to the "Default (None)" option.
                SimpleProperties.saveString(store, null, null);
                return true;
            }

            switch (limitType) {
                case "none":
                    store.putProperty(null, "none");
                    return true;
                case "limit":
                    try {
                        store.putProperty(null, getValidatedLimitValue(form));
                        return true;
                    } catch (RuntimeException e) {
                        // Messages from the blank checks or from an unparseable age are shown to
                        // the user as the error.
                        this.mainErrorMessage = e.getMessage();
                        return false;
                    }
            }

            // Reached for any "limit" value other than blank, "none" or "limit".
            this.mainErrorMessage = "No recognized value was specified.";
            return false;
        }

        @Override
        public final boolean modifyScope(Scope scope, GetProperty store) {
            if (!super.modifyScope(scope, store)) {
                return false;
            }

            String encoding = SimpleProperties.loadTrimmedOrEmpty(store, null);
            String limitValue;
            Age age;

            if (encoding.isEmpty()) {
                limitValue = "";
                age = null;
            } else if ("none".equals(encoding)) {
                limitValue = "none";
                age = null;
            } else {
                age = Age.fromEncoding(encoding);
                // A stored string that is neither empty, "none" nor parseable is displayed as
                // "none".
                if (age == null) {
                    limitValue = "none";
                } else {
                    // It's a parseable age value.
                    limitValue = "limit";
                }
            }

            // For example, when "none" is stored the inputs still show a value of 2 with the years
            // unit, ready to be used if the user switches to "limit".
            if (age == null) {
                age = getDefaultAge();
            }

            scope.setVariable("limitOptions", //
                    ImmutableList.<Select.Option>of( //
                            new Select.Option( //
                                    "", //
                                    i18n.core("Default") + " (" + i18n.core("None") + ")"), //
                            new Select.Option( //
                                    "none", //
                                    i18n.core("None")),
                            new Select.Option( //
                                    "limit", //
                                    this.optionLimitDisplayName)));
            scope.setVariable("limitValue", limitValue);
            scope.setVariable("optionLimitDisplayName", this.optionLimitDisplayName);
            // Published under the same name that process reads from the form, so the value input
            // posts back as PARAM_NAME_LIMIT_VALUE.
            scope.putLongProperty(PARAM_NAME_LIMIT_VALUE, age.getValue());
            scope.putProperty("unitsValue", String.valueOf(age.getUnits().getEncoding()));
            // There is one option per Age.Units constant, keyed by the string form of its
            // encoding, which matches unitsValue.
            scope.setVariable("unitsOptions", ImmutableList.copyOf(Arrays.stream(Age.Units.values()).map(u -> new Select.Option(String.valueOf(u.getEncoding()), u.getDisplayName())).iterator()));
            scope.putProperty("maxAgeDisplay", age.toString());

            return true;
        }
    }

    @Override
    public final SettingEditor getEditor(SettingContainer container) {
        Editor editor = new Editor(container, this);
        editor.init(this);
        return editor;
    }
}
