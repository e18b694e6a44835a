/*
 * Binds a profile-picture manager to one user, so that user's pictures can be listed, fetched,
 * added, copied and removed without passing the user each time. Each method forwards to the
 * manager overload that takes a user, with the stored user as owner or destination.
 */
package core.traction.journal.admin;

import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.file.FileInfo;

import core.traction.journal.admin.ProfilePictureManager.StoredPicture;
import core.traction.journal.atom.User_;

import java.io.IOException;
import java.util.List;

public final class UserProfilePictureManagerAdapter<U extends User_> implements EntityProfilePictureManager<U> {

	private final U user;
	private final ProfilePictureManager<U> manager;

	public UserProfilePictureManagerAdapter(ProfilePictureManager<U> manager, U user) {
		this.manager = manager;
		this.user = user;
	}

	@Override
	public final List<? extends StoredPicture> getPictures() throws IOException {
		return manager.getPictures(user);
	}

	@Override
	public StoredPicture getPicture(String fileName) throws IOException {
		return manager.getPicture(user, fileName);
	}

	@Override
	public final StoredPicture addPicture(FileInfo originalVersionImageFile) throws IOException {
		return manager.addPicture(user, originalVersionImageFile);
	}

	/**
	 * Copies the named picture from the principal given by the encoding parts into this user's
	 * pictures.
	 */
	@Override
	public final StoredPicture copyPictureFrom(PrincipalEncodingParts sourceEncodingParts, String fileName) throws IOException {
		return manager.copyPicture(sourceEncodingParts, user, fileName);
	}

	@Override
	public final StoredPicture copyPicture(StoredPicture source) throws IOException {
		return manager.copyPicture(source, user);
	}

	@Override
	public final void removePicture(String fileName) throws IOException {
		manager.removePicture(user, fileName);
	}
}
