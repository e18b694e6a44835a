package tsi.sdk.settings.containers;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;

/**
 * @deprecated This class has no functionality of its own.  It is a subclass of 
 * JournalSettings.
 */
@Deprecated
public final class DbDotProperties extends JournalSettings {
    public DbDotProperties(Context context, Configuration config) {
        super(context, config);
    }

 
}
