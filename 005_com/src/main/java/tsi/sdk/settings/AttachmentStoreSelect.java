package tsi.sdk.settings;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.file.AttachmentStore;
import com.bralatix.settings.special.ConfiguredElementSelect;

import tsi.config.ConfigurationManager;

/**
 * Get a select box populated with the selectable attachment stores.
 *
 * <br/>
 *
 * <br/>This class is null-object safe.
 */
public class AttachmentStoreSelect extends ConfiguredElementSelect<AttachmentStore> {

	/**
	 * Only stores flagged as selectable are offered.
	 */
	@Override
	protected AttachmentStore[] getElements(Context context) {
		return ConfigurationManager.getAttachmentStores().getSelectableStores();
	}

}
