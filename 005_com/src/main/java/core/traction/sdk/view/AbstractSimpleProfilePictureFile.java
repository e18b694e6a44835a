/*
 * Acts as a base for profile picture files that expose no URLs and resolve other versions and the
 * ownership scope through the stored picture the subclass supplies via getStoredPicture.
 */
package core.traction.sdk.view;

import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.util.AbstractSimpleIconFile;
import com.bralatix.sdk.util.ProfilePictureFile;
import com.bralatix.sdk.view.ProfilePicture;

import core.traction.journal.admin.ProfilePictureManager;

import java.io.IOException;

import org.apache.commons.lang3.ObjectUtils;

public abstract class AbstractSimpleProfilePictureFile extends AbstractSimpleIconFile implements ProfilePictureFile {
	/**
	 * Returns null, as do the other two URL methods below.
	 */
	@Override
	public final String getURL(final TractionUrlGenerator urlgen) {
		return null;
	}

	@Override
	public final String getEmbeddingURL(final TractionUrlGenerator urlgen) {
		return null;
	}

	@Override
	public final String getDirectURL(final TractionUrlGenerator urlgen) {
		return null;
	}

	@Override
	public final ProfilePictureFile getOtherVersion(final ProfilePicture.DisplayType otherType) throws IOException {
		// A null requested type counts as ORIGINAL; if it equals this file's display type the same
		// object is returned, otherwise the stored picture supplies that version.
		final ProfilePicture.DisplayType tempOtherType = ObjectUtils.defaultIfNull(otherType, ProfilePicture.DisplayType.ORIGINAL);
		if (tempOtherType == getDisplayType())
			return this;
		return getStoredPicture().getVersion(tempOtherType);
	}
	
	protected abstract ProfilePictureManager.StoredPicture getStoredPicture();
	
	@Override
	public final ProfilePicture.OwnershipScope getOwnershipScope() {
		return getStoredPicture().getOwnershipScope();
	}
}
