/*
 * Per-entity picture operations, each returning or naming stored pictures by file name.
 * copyPictureFrom takes the source by principal encoding parts, and any method may throw
 * IOException.
 */
package core.traction.journal.admin;

import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.file.FileInfo;

import java.io.IOException;
import java.util.List;

/**
 * Edits and retrieves the profile pictures of a single entity.
 */
public interface EntityProfilePictureManager<T> {

	List<? extends ProfilePictureManager.StoredPicture> getPictures() throws IOException;

	ProfilePictureManager.StoredPicture getPicture(String fileName) throws IOException;

	ProfilePictureManager.StoredPicture addPicture(final FileInfo newFileInfo) throws IOException;

	/**
	 * The source picture is found by the other principal's encoding parts plus the file name.
	 */
	ProfilePictureManager.StoredPicture copyPictureFrom(final PrincipalEncodingParts userEncoding, final String fileName) throws IOException;

	ProfilePictureManager.StoredPicture copyPicture(final ProfilePictureManager.StoredPicture current) throws IOException;
	
	void removePicture(final String fileName) throws IOException;
}
