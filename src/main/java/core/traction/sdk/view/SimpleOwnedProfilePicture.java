/*
 * Base for profile pictures tied to an owner of type T. It adds owner-based equality, a check
 * before switching display type, and a URL built from the picture's user, principal, version id,
 * display type, ownership scope and file name. Subclasses supply the owner accessors and the copy
 * made for another display type.
 */
package core.traction.sdk.view;

import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.util.ProfilePictureFile;
import com.bralatix.sdk.view.AbstractProfilePicture;
import com.bralatix.sdk.view.ProfilePicture;

import java.io.IOException;
import java.util.Objects;

public abstract class SimpleOwnedProfilePicture<T> extends AbstractProfilePicture {
	protected final T owner;
	protected final String versionId;
	
	public SimpleOwnedProfilePicture(final ProfilePictureFile pictureFile, final T owner, final String versionId) {
		super(pictureFile);
		this.owner = owner;
		this.versionId = versionId;
	}
	
	/**
	 * Equality rests on the picture file and the owner only; versionId is ignored, and hashCode
	 * uses the same two fields to stay consistent.
	 */
	@Override public final boolean equals(final Object other) {
		if (!(other instanceof SimpleOwnedProfilePicture)) {
			return false;
		}
		
		final SimpleOwnedProfilePicture<?> otherPicture = (SimpleOwnedProfilePicture<?>) other;
		if (!Objects.equals(this.pictureFile, otherPicture.pictureFile)) {
			return false;
		}
		if (!Objects.equals(this.owner, otherPicture.owner)) {
			return false;
		}
		return true;
	}
	@Override public final int hashCode() {
		return Objects.hash(this.pictureFile, this.owner);
	}
	
	/**
	 * Asking for the display type this picture already has is rejected; otherwise the subclass
	 * builds the copy.
	 */
	@Override protected final SimpleOwnedProfilePicture<T> getOtherVersion(final ProfilePicture.DisplayType type) throws IOException {
		if (type == this.getDisplayType()) {
			throw new IllegalArgumentException("request a different DisplayType");
		}
		return createCopyWithOtherVersion(type);
	}
	
	protected abstract SimpleOwnedProfilePicture<T> createCopyWithOtherVersion(final ProfilePicture.DisplayType type) throws IOException;
	
	@Override protected final String getURL(final TractionUrlGenerator urlgen) {
		return TractionUrlGenerator.fullyQualify(
				urlgen, 
				IncludeManager_.getProfilePictureUrl(
						this.getUser(), 
						this.getPrincipal(), 
						versionId,
						this.getDisplayType(), 
						this.getOwnershipScope(), 
						this.getFilename()));
	}
}
