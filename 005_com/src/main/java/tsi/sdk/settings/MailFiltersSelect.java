/*
 * Offers the configuration manager's selectable mail filters as the options of a
 * configured-element select, turning the returned array into a list.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.settings.special.ConfiguredElementSelect;

import java.util.Arrays;
import java.util.List;

import tsi.config.ConfigurationManager;

public class MailFiltersSelect extends ConfiguredElementSelect<MailFilter>{

    @Override
    protected List<? extends MailFilter> getElements(Context context) {
        return Arrays.asList(ConfigurationManager.getMailFilters().getSelectableFilters());
    }

}
