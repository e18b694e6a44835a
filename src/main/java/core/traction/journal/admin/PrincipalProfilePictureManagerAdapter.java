/*
 * Binds a profile-picture manager to one principal's encoding parts, so callers can list, fetch,
 * add, copy and remove that principal's pictures without passing the principal each time. Each
 * method forwards straight to the manager overload that takes encoding parts, with the stored
 * parts as owner or destination.
 */
package core.traction.journal.admin;

import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.file.FileInfo;

import core.traction.journal.admin.ProfilePictureManager.StoredPicture;

import java.io.IOException;
import java.util.List;

import tsi.sdk.admin.principal.Principal_;

public final class PrincipalProfilePictureManagerAdapter implements EntityProfilePictureManager<Principal_> {

	private final PrincipalEncodingParts encodingParts;
	private final ProfilePictureManager<?> manager;

	public PrincipalProfilePictureManagerAdapter(ProfilePictureManager<?> manager, PrincipalEncodingParts encodingParts) {
		this.manager = manager;
		this.encodingParts = encodingParts;
	}

	@Override
	public final List<? extends StoredPicture> getPictures() throws IOException {
		return manager.getPictures(encodingParts);
	}

	@Override
	public final StoredPicture getPicture(String fileName) throws IOException {
		return manager.getPicture(encodingParts, fileName);
	}

	@Override
	public final StoredPicture addPicture(FileInfo originalVersionImageFile) throws IOException {
		return manager.addPicture(encodingParts, originalVersionImageFile);
	}

	/**
	 * The given parts are the source and the stored parts the destination, while copyPicture below
	 * takes an already stored picture as its source instead.
	 */
	@Override
	public final StoredPicture copyPictureFrom(PrincipalEncodingParts sourceEncodingParts, String fileName) throws IOException {
		return manager.copyPicture(sourceEncodingParts, encodingParts, fileName);
	}

	@Override
	public final StoredPicture copyPicture(StoredPicture source) throws IOException {
		return manager.copyPicture(source, encodingParts);
	}

	@Override
	public final void removePicture(String fileName) throws IOException {
		manager.removePicture(encodingParts, fileName);
	}
}
