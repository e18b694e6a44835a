/*
 * Declares how profile pictures are stored for users and for principals, with one overload of each
 * list, get, add, copy and remove operation per kind of owner, plus import of a record and removal
 * of resized images. The two getManager methods hand out per-owner views that bind one owner, as
 * the adapters do, and forward to these overloads. StoredPicture describes one stored picture and
 * gives it an editing sort order, a key and an edit URL built from its owner, its file name and
 * the current thread's user.
 */
package core.traction.journal.admin;

import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.util.ProfilePictureFile;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.view.ProfilePicture.DisplayType;
import com.bralatix.sdk.view.ProfilePicture.OwnershipScope;

import core.traction.journal.atom.User_;
import core.traction.journal.record.ProfilePictureRecord;

import java.io.IOException;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import tsi.sdk.admin.principal.Principal_;
import tsi.util.ThreadLocalData_;

public interface ProfilePictureManager<U extends User_> {

	EntityProfilePictureManager<U> getManagerForUser(U user);

	EntityProfilePictureManager<Principal_> getManagerForPrincipal(PrincipalEncodingParts encodingParts);

	List<? extends StoredPicture> getPictures(U user) throws IOException;

	StoredPicture getPicture(U user, String fileName) throws IOException;

	StoredPicture addPicture(U user, FileInfo originalVersionImageFile) throws IOException;

	StoredPicture copyPicture(PrincipalEncodingParts sourceEncodingParts, U user, String fileName) throws IOException;

	StoredPicture copyPicture(StoredPicture source, U user) throws IOException;

	void removePicture(U user, String fileName) throws IOException;

	List<? extends StoredPicture> getPictures(PrincipalEncodingParts encodingParts) throws IOException;

	StoredPicture getPicture(PrincipalEncodingParts encodingParts, String fileName) throws IOException;

	StoredPicture addPicture(PrincipalEncodingParts encodingParts, FileInfo originalVersionImageFile) throws IOException;

	StoredPicture copyPicture(PrincipalEncodingParts sourceEncodingParts, PrincipalEncodingParts encodingParts, String fileName) throws IOException;

	StoredPicture copyPicture(StoredPicture source, PrincipalEncodingParts encodingParts) throws IOException;

	void removePicture(PrincipalEncodingParts encodingParts, String fileName) throws IOException;

	interface StoredPicture {
		/**
		 * Sorts by ownership scope in its enum declaration order, then by file name ignoring case.
		 */
		public static final Comparator<StoredPicture> DEFAULT_ORDER_FOR_EDITING = Comparator.comparing(StoredPicture::getOwnershipScope, Comparator.naturalOrder())
				.thenComparing(StoredPicture::getFileName, String.CASE_INSENSITIVE_ORDER);

		User_ getOwningUser();

		default Principal_ getOwningPrincipal() {
			PrincipalEncodingParts encodingParts = getOwningPrincipalEncodingParts();
			// Returns null when the picture has no principal owner, before any principal is
			// created.
			if (encodingParts == null) {
				return null;
			}
			return (Principal_) Principal_.create(encodingParts.getEncoding());
		}

		PrincipalEncodingParts getOwningPrincipalEncodingParts();

		OwnershipScope getOwnershipScope();

		String getFileName();

		Date getLastModified();

		ProfilePictureFile getVersion(DisplayType displayType) throws IOException;

		/**
		 * Example: a scope with ordinal 1 and the file name face.png give the key 1-face.png.
		 */
		default String getKey() {
			return getOwnershipScope().ordinal() + "-" + getFileName();
		}

		default String getEditUrl() {
			StringBuilder ret = new StringBuilder();
			ret.append("/traction/profile/");
			ret.append(getOwningUser().getId());
			ret.append("/");
			ret.append(AbstractProfilePictureManager.getDisplayTypeURLPath(DisplayType.EDIT));
			ret.append("/");
			ret.append(UrlUtil.getUrlEncoding(getFileName()));
			// The invitation parameter is appended only when the current thread has a user whose
			// invitation key is non-null; otherwise the URL has no query string.
			User_ user = ThreadLocalData_.getUser();
			if (user != null) {
				String invitationKey = user.getUserDataInterpreter().getInvitation().getKeyUrlParameter();
				if (invitationKey != null) {
					ret.append("?");
					ret.append("inv");
					ret.append("=");
					ret.append(UrlUtil.getUrlEncoding(invitationKey));
				}
			}
			return ret.toString();
		}
	}

	void importPicture(ProfilePictureRecord record) throws IOException;

	void deleteResizedPictureImages();
}
