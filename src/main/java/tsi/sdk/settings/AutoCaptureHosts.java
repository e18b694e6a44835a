/*
 * Edits a setting that keeps one list of patterns under either the "whitelist" or the "blacklist"
 * store key, with no list at all meaning the default. The nested Editor does both directions:
 * process reads a submitted form (mode, usedefault flag, patterns text) and writes the store,
 * while modifyScope reads the store back and fills the template scope with the mode, its label,
 * the one-per-line patterns, the select options and the default text. The two methods share only
 * the store keys and the comma-joined format, so they must stay in step.
 */
package tsi.sdk.settings;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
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
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.html.SimplestSelectOption;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The setting itself carries no state beyond its Configuration; all reading and writing goes
 * through the Editor it hands out.
 */
public final class AutoCaptureHosts extends Setting
{
    private static final class Editor extends AbstractSettingEditor
    {
        /**
         * Form field that holds the chosen mode; its accepted values must match the option values
         * built in modifyScope.
         */
        private static final String KEY_MODE = "mode";
        
        /**
         * Clearing both lists is what "use default" means; modifyScope treats an empty store as
         * default.
         */
        private static final void clear(GetPutProperty store)
        {
            store.putProperty("whitelist", null);
            store.putProperty("blacklist", null);
        }
        
        /**
         * Whitelist and blacklist are exclusive: saving one always nulls the other.
         */
        private static final void saveWhitelist(GetProperty form, GetPutProperty store)
        {
            store.putProperty("whitelist", getPatternListValue(form));
            store.putProperty("blacklist", null);
        }
        
        private static final void saveBlacklist(GetProperty form, GetPutProperty store)
        {
            store.putProperty("whitelist", null);
            store.putProperty("blacklist", getPatternListValue(form));
        }
        
        private static final String getPatternListValue(GetProperty form)
        {
            // Joining the ordered set gives the stored form, for example {"a","b"} becomes "a,b",
            // which modifyScope later splits back on commas.
            return StringUtil.join(getPatternValues(form), ",");
        }
        
        /**
         * Form field holding the multi-line patterns text; a missing field reads as "" and so
         * yields an empty list.
         */
        private static final String KEY_PATTERNS = "patterns";
        
        /**
         * Keeps only trimmed non-empty lines, in order, with duplicates dropped. For example
         * "a\n\n b\na" becomes "a,b" once joined.
         */
        private static final Set<String> getPatternValues(GetProperty form)
        {
            return Sets.newLinkedHashSet(StringUtil.getTrimmedNonEmptyLines(SimpleProperties.loadString(form, KEY_PATTERNS, "")));
        }
        
        public Editor(SettingContainer container, Setting setting)
        {
            super(container, setting);
        }
        
        @Override
        public final boolean process(GetProperty form, GetPutProperty store)
        {
            // Read without a default, so an absent field gives null rather than an empty string.
            String mode = SimpleProperties.loadString(form, KEY_MODE);
            if (mode == null)
            {
                return true; //no mode submitted, nothing to save
            }
            // usedefault overrides any submitted mode and patterns.
            if (SimpleProperties.loadBoolean(form, "usedefault", false))
            {
                clear(store);
                return true;
            }
            // The mode is matched case-insensitively after trimming, so " WhiteList" is accepted.
            switch (StringUtils.trimToEmpty(mode).toLowerCase())
            {
                case "whitelist":
                    saveWhitelist(form, store);
                    // A successful save drops any error left on this editor by an earlier failed
                    // submission.
                    this.mainErrorMessage = null;
                    return true;
                case "blacklist":
                    // If no patterns are submitted, the blacklist is stored as "", which
                    // modifyScope trims to null, so the next display shows the default state
                    // instead of an empty blacklist.
                    saveBlacklist(form, store);
                    this.mainErrorMessage = null;
                    return true;
                default:
                    // The message quotes the mode as submitted, untrimmed, and returning false
                    // leaves the store untouched.
                    this.mainErrorMessage = "Unrecognized mode '" + mode + "'.";
                    return false;
            }
        }
        
        @Override
        public final boolean modifyScope(Scope scope, GetProperty store)
        {
            // When the base editor rejects the scope, none of this setting's variables are set.
            if (!super.modifyScope(scope, store))
            {
                return false;
            }
            String mode;
            String modeDisplay;
            String patternsStr;
            // The whitelist takes precedence if both are stored. Neither being present shows
            // whitelist mode with usedefault set to true.
            String whitelist = StringUtils.trimToNull(store.getProperty("whitelist"));
            if (whitelist != null)
            {
                mode = "whitelist";
                modeDisplay = i18n.core("setting_server_auto_capture_hosts_mode_whitelist_option_text");
                // Stored values are comma-joined and are shown one pattern per line, the inverse
                // of getPatternListValue.
                patternsStr = whitelist.replaceAll(",", "\n");
                // Any stored list means a custom value, so the default checkbox is shown
                // unchecked.
                SimpleProperties.saveBoolean(scope, "usedefault", false);
            }
            else
            {
                String blacklist = StringUtils.trimToNull(store.getProperty("blacklist"));
                if (blacklist != null)
                {
                    mode = "blacklist";
                    modeDisplay = i18n.core("setting_server_auto_capture_hosts_mode_blacklist_option_text");
                    patternsStr = blacklist.replaceAll(",", "\n");
                    SimpleProperties.saveBoolean(scope, "usedefault", false);
                }
                else
                {
                    mode = "whitelist";
                    modeDisplay = i18n.core("setting_server_auto_capture_hosts_mode_whitelist_option_text");
                    // With no stored list there is nothing to show; the mode falls back to
                    // whitelist only so the select has a value.
                    patternsStr = "";
                    SimpleProperties.saveBoolean(scope, "usedefault", true);
                }
            }
            scope.setVariable("mode", mode);
            scope.setVariable("modeDisplay", modeDisplay);
            scope.setVariable("patternsStr", patternsStr);
            // Option values are the same lowercase strings process switches on, so a chosen option
            // round-trips; the whitelist option comes first.
            List<SimplestSelectOption> modeOptions = ImmutableList.of(
                new SimplestSelectOption("whitelist", i18n.core("setting_server_auto_capture_hosts_mode_whitelist_option_text")),
                new SimplestSelectOption("blacklist", i18n.core("setting_server_auto_capture_hosts_mode_blacklist_option_text"))
            );
            scope.setVariable("setting.modes.options", modeOptions);
            // Text shown for the default state, used when usedefault is true.
            scope.setVariable("setting.defaultdisplay", i18n.core("setting_server_auto_capture_hosts_default_display"));
            return true;
        }
    }
    
    public AutoCaptureHosts(Configuration config)
    {
        super(config);
    }
    
    @Override
    public final SettingEditor getEditor(SettingContainer container)
    {
        // A new Editor is made on each call, so mainErrorMessage belongs to that editor alone.
        return new Editor(container, this);
    }
}
