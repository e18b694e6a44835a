/*
 * Offers a locale choice for a new journal. Its hard-coded default is the locale of the thread
 * that creates the editor, and its options come from this setting's configuration.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.settings.Select;
import com.bralatix.settings.special.LocaleSelect;

/**
 * Choose the default language & locale for the new journal.
 *
 */
public final class NewJournalLocaleSelect extends LocaleSelect {

    protected static final class Editor extends Select.SingleSelectEditor {

        /**
         * This is captured once, at construction. The default therefore reflects the locale of the
         * thread that built the editor, not of a thread that asks later.
         */
        private final TractionLocale userLocale = ThreadLocalData.getLocale();

        public Editor(SettingContainer container, Setting setting) {
            super(container, setting);
        }

        @Override
        public final String getHardCodedDefault(GetProperty store) {
            return userLocale.getName();
        }
    }

    public NewJournalLocaleSelect(Configuration config) {
        super(config);
    }

    @Override
    protected SingleSelectEditor getSelectEditor(SettingContainer container) {
        Editor editor = new Editor(container, this);
        // Options are loaded from the "options" configuration key before the editor is returned,
        // so callers get a ready editor.
        editor.loadOptions(getConfiguration(), "options");
        return editor;
    }
}
