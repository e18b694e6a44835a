/*
 * Base for profile picture files that expose no URL, since all three URL getters return null.
 * Subclasses supply a ProfilePictureManager.StoredPicture, which provides the other display
 * versions and the ownership scope.
 */
package core.traction.sdk.view;

import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.util.AbstractSimpleIconFile;
import com.bralatix.sdk.util.ProfilePictureFile;
import com.bralatix.sdk.view.ProfilePicture;

import core.traction.journal.admin.ProfilePictureManager;

import java.io.IOException;

import org.apache.commons.lang3.ObjectUtils;

public abstract class AbstractSimpleProfilePictureFile extends AbstractSimpleIconFile implements ProfilePictureFile
{
	protected abstract ProfilePictureManager.StoredPicture getStoredPicture();
	
	@Override
	public final String getURL(TractionUrlGenerator urlgen)
	{
		return null;
	}
	
	@Override
	public final String getEmbeddingURL(TractionUrlGenerator urlgen)
	{
		return null;
	}
	
	@Override
	public final String getDirectURL(TractionUrlGenerator urlgen)
	{
		return null;
	}
	
	@Override
	public final ProfilePictureFile getOtherVersion(ProfilePicture.DisplayType otherType) throws IOException
	{
		// A null type is treated as ORIGINAL. Asking for this file's own display type returns
		// this; any other type is fetched from the stored picture.
		otherType = ObjectUtils.getIfNull(otherType,  ProfilePicture.DisplayType.ORIGINAL);
		if(otherType == getDisplayType())
			return this;
		else
			return getStoredPicture().getVersion(otherType);
	}
	
	@Override
	public final ProfilePicture.OwnershipScope getOwnershipScope()
	{
		return getStoredPicture().getOwnershipScope();
	}	
}
