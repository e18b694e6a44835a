package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.settings.special.ConfiguredElementSelect;

import java.util.Collection;

import tsi.config.ConfigurationManager;

/**
 * Setting for selecting mail filters.  Based on ConfiguredElementSelect; this extension just supplies the
 * selectable filters from the configuration.
 */
public class MailFiltersSelect extends ConfiguredElementSelect<MailFilter> {

    public MailFiltersSelect(Configuration configuration) {
        super(configuration);
    }

    
    /**
     * Returns the selectable mail filters.
     * 
     * @param context ignored
     * @return the selectable mail filters
     */
    @Override
    protected Collection<? extends MailFilter> getElements(Context context) {
        // The context argument is not used; the list comes from the global mail filter
        // configuration.
        return ConfigurationManager.getMailFilters().getSelectableFilters();
    }

}
