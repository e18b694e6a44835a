/*
 * Setting whose editor stores host patterns as either a whitelist or a blacklist, keeping at most
 * one of the two store properties non-null. process reads the chosen mode and a pattern box of one
 * pattern per line, normalises the patterns and writes them joined with commas, clearing the other
 * list; the "usedefault" flag clears both. modifyScope reverses this for display: it prefers the
 * whitelist when present, turns commas back into line breaks and flags the default when neither
 * list has content.
 */
package tsi.sdk.settings;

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
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.settings.Select;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * This is a special Setting for controlling AutoCaptureHosts, for the instance.
 */
public final class AutoCaptureHosts extends Setting {
    @Override
    public final SettingEditor getEditor(SettingContainer container) {
        // A fresh editor on every call, initialised with this setting.
        final Editor ret = new Editor();
        ret.init(this);
        return ret;
    }

    private static final class Editor extends AbstractSettingEditor {
        private static final String KEY_MODE = "mode";
        private static final String KEY_PATTERNS = "patterns";

        /**
         * Nulling both lists means neither mode applies, and modifyScope then shows this as the
         * default.
         */
        private static final void clear(GetPutProperty store) {
            store.putProperty("whitelist", null);
            store.putProperty("blacklist", null);
            return;
        }

        private static final void saveWhitelist(GetProperty form, GetPutProperty store) {
            store.putProperty("whitelist", getPatternListValue(form));
            store.putProperty("blacklist", null);
            return;
        }

        private static final void saveBlacklist(GetProperty form, GetPutProperty store) {
            store.putProperty("whitelist", null);
            store.putProperty("blacklist", getPatternListValue(form));
            return;
        }

        private static final String getPatternListValue(GetProperty form) {
            return StringUtil.join(getPatternValues(form), ",");
        }

        /**
         * Each line is trimmed and empty lines are dropped; the LinkedHashSet removes repeats
         * while keeping first order, so lines "a", "", " b ", "a" give a and b, joined as "a,b".
         */
        private static final Set<String> getPatternValues(GetProperty form) {
            return StringUtil.getTrimmedNonEmptyLines(SimpleProperties.loadString(form, KEY_PATTERNS, ""))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        }

        @Override
        public final boolean process(GetProperty form, GetPutProperty store) {
            String mode = SimpleProperties.loadString(form, KEY_MODE);
            if (mode == null) {
                // Mode was not passed in, likely meaning this editor won't function properly, so keep existing setting.
                return true;
            } else if (SimpleProperties.loadBoolean(form, "usedefault", false)) {
                // "usedefault" wins over any mode or patterns sent with the same form.
                clear(store);
                return true;
            }
            // The mode is trimmed and lowercased, so " Whitelist " matches; the error message
            // keeps the raw value as sent.
            switch (StringUtils.trimToEmpty(mode).toLowerCase()) {
            case "whitelist":
                // Saving one list nulls the other, so switching mode never leaves stale patterns
                // in the unused list.
                saveWhitelist(form, store);
                mainErrorMessage = null;
                return true;
            case "blacklist":
                saveBlacklist(form, store);
                mainErrorMessage = null;
                return true;
            default:
                // Returns false with the message set, and the store is left untouched.
                mainErrorMessage = "Unrecognized mode '" + mode + "'.";
                return false;
            }
        }

        @Override
        public final boolean modifyScope(Scope scope, GetProperty store) {
            if (! super.modifyScope(scope, store)) {
                return false;
            }

            // trimToNull treats a blank value as absent, so a whitespace-only whitelist falls
            // through to the blacklist check.
            final String whitelist = StringUtils.trimToNull(store.getProperty("whitelist"));
            final String mode, modeDisplay, patternsStr;
            if (whitelist != null) {
                mode = "whitelist";
                modeDisplay = i18n.core("setting_server_auto_capture_hosts_mode_whitelist_option_text");
                // The stored form is comma-joined: "a,b" shows as two lines, "a" and "b", matching
                // the per-line split that process applies.
                patternsStr = whitelist.replaceAll(",", "\n");
                SimpleProperties.saveBoolean(scope, "usedefault", false);
            } else {
                final String blacklist = StringUtils.trimToNull(store.getProperty("blacklist"));
                if (blacklist != null) {
                    mode = "blacklist";
                    modeDisplay = i18n.core("setting_server_auto_capture_hosts_mode_blacklist_option_text");
                    patternsStr = blacklist.replaceAll(",", "\n");
                    SimpleProperties.saveBoolean(scope, "usedefault", false);
                } else {
                    // With neither list set, the form shows whitelist mode with empty patterns and
                    // sets usedefault so the editor starts on the default.
                    mode = "whitelist";
                    modeDisplay = i18n.core("setting_server_auto_capture_hosts_mode_whitelist_option_text");
                    patternsStr = "";
                    SimpleProperties.saveBoolean(scope, "usedefault", true);
                }
            }
            scope.setVariable(KEY_MODE, mode);
            scope.setVariable("modeDisplay", modeDisplay);
            scope.setVariable("patternsStr", patternsStr);    

            // The option values match the two mode strings that process accepts.
            final List<Select.Option> modeOptions = ImmutableList.of(
                new Select.Option("whitelist", i18n.core("setting_server_auto_capture_hosts_mode_whitelist_option_text")),
                new Select.Option("blacklist", i18n.core("setting_server_auto_capture_hosts_mode_blacklist_option_text"))
                );
            scope.setVariable("setting.modes.options", modeOptions);
            scope.setVariable("setting.defaultdisplay", i18n.core("setting_server_auto_capture_hosts_default_display"));
            return true;
        }
    } // end -- Editor
} // end -- AutoCaptureHosts Setting
