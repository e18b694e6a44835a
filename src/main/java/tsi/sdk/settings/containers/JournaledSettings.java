/*
 * Deprecated subclass that adds nothing to JournalSettings; its constructor passes context and
 * configuration straight to the parent.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;

/**
 * @deprecated use JournalSettings
 */
@Deprecated
public class JournaledSettings extends JournalSettings {
    public JournaledSettings(Context context, Configuration config) {
        super(context, config);
    }


}
