/*
 * Keeps user profile pictures in the database, scoped to the DbJournalInfo given at creation.
 * addPicture opens a transaction in which storeJpaUserProfilePicture removes any picture with the
 * same PNG name, has createAndStoreVersion scale the upload into a PNG for each
 * ProfilePicture.DisplayType, and then persists the new JpaUserProfilePicture. Reads wrap JPA rows
 * in DbStoredPicture, and DbProfilePictureIconFile exposes one stored version as an icon file
 * served from the bytes held in the row. importPicture feeds an imported record's original file
 * back through addPicture, so versions are rebuilt from the original.
 */
package core.traction.db.admin;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.util.AbstractIconFile;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.ImageUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.ProfilePictureFile;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ProfilePicture;

import core.traction.db.DbEngine;
import core.traction.db.atom.DbUser;
import core.traction.db.jpa.JpaImageFileData;
import core.traction.db.jpa.JpaUser;
import core.traction.db.jpa.JpaUserProfilePicture;
import core.traction.db.manager.RepositoryManager;
import core.traction.db.manager.UserManager;
import core.traction.journal.admin.AbstractProfilePictureManager;
import core.traction.journal.admin.ProfilePictureManager;
import core.traction.journal.record.ProfilePictureRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

import tsi.config.MimeTypeManager;

/**
 * Lookups and writes use the repository managers for journalInfo, while
 * DbStoredPicture.getOwningUser and importPicture resolve users through the current journal
 * instead.
 */
@SuppressWarnings("restriction")
public final class DbProfilePictureManager extends AbstractProfilePictureManager<DbUser> {

	private final DbJournalInfo journalInfo;

	public static final DbProfilePictureManager createInstance(DbJournalInfo journalInfo) {

		return new DbProfilePictureManager(journalInfo);
	}

	private DbProfilePictureManager(DbJournalInfo journalInfo) {

		this.journalInfo = journalInfo;
	}

	@Override
	public final List<DbStoredPicture> getPictures(DbUser user) {

		// The conversion helper turns a null list from the user manager into an empty list, so
		// callers never receive null here.
		return DbStoredPicture.jpaUserProfilePicturesToProfilePictureDatas(DbEngine.getRepositoryQueryManager(journalInfo).getUserManager().getProfilePicture(user));
	}

	@Override
	public final DbStoredPicture getPicture(DbUser user, String fileName) {

		// A name with no stored picture gives null rather than an exception.
		JpaUserProfilePicture jpaPic = DbEngine.getRepositoryQueryManager(journalInfo).getUserManager().getProfilePicture(user, fileName);

		if (jpaPic == null) {

			return null;
		}
		else {

			return new DbStoredPicture(jpaPic);
		}
	}

	@Override
	public final void removePicture(DbUser user, String fileName) throws IOException {

		// The user manager reports removal as a boolean; false, for example when no picture has
		// that name, is turned into an IOException.
		if (DbEngine.getRepositoryQueryManager(journalInfo).getUserManager().removeProfilePicture(user, fileName)) {

			return;
		}

		throw new IOException("Unable to remove profile picture " + fileName + ".");
	}

	@Override
	public final ProfilePictureManager.StoredPicture addPicture(final DbUser user, FileInfo originalVersionImageFile) throws IOException {

		final RepositoryManager rm = DbEngine.getRepositoryTransactionManager(journalInfo);

		try {
			// The whole replace-convert-store sequence runs inside this one transaction, so it is
			// committed only if every version was created.
			rm.startTransaction();

			ProfilePictureManager.StoredPicture result = storeJpaUserProfilePicture(user, originalVersionImageFile, rm);

			rm.commitTransaction();

			return result;
		}
		catch (Exception e) {
			// Any failure, including the IllegalStateException raised for a version that could not
			// be converted, is logged here and rethrown as an IOException whose cause goes only to
			// the log.
			Debug.logError(e, "Failed to add profile picture " + originalVersionImageFile);
			throw new IOException("Unable to add profile picture " + originalVersionImageFile + ".");
		}
		finally {
			// Runs on every exit, after a commit as well as after a failure.
			rm.cancelTransaction();
		}
	}

	@Override
	public final ProfilePictureManager.StoredPicture copyPicture(PrincipalEncodingParts encodingParts, DbUser user, String fileName)
			throws IOException {

		throw new NotQuiteImplementedException();
	}

	@Override
	public final ProfilePictureManager.StoredPicture copyPicture(ProfilePictureManager.StoredPicture source, DbUser user) throws IOException {

		throw new NotQuiteImplementedException();
	}

	@Override
	public final List<? extends ProfilePictureManager.StoredPicture> getPictures(PrincipalEncodingParts encodingParts) {

		throw new NotQuiteImplementedException();
	}

	@Override
	public final ProfilePictureManager.StoredPicture getPicture(PrincipalEncodingParts encodingParts, String fileName) {

		throw new NotQuiteImplementedException();
	}

	@Override
	public final ProfilePictureManager.StoredPicture addPicture(PrincipalEncodingParts encodingParts, FileInfo originalVersionImageFile)
			throws IOException {

		throw new NotQuiteImplementedException();
	}

	@Override
	public final ProfilePictureManager.StoredPicture copyPicture(
			PrincipalEncodingParts sourceEncodingParts, PrincipalEncodingParts destEncodingParts, String fileName)
					throws IOException {

		throw new NotQuiteImplementedException();
	}

	@Override
	public ProfilePictureManager.StoredPicture copyPicture(ProfilePictureManager.StoredPicture source, PrincipalEncodingParts encodingParts) throws IOException {

		throw new NotQuiteImplementedException();
	}

	@Override
	public final void removePicture(PrincipalEncodingParts encodingParts, String fileName) throws IOException {

		throw new NotQuiteImplementedException();
	}

	private final ProfilePictureManager.StoredPicture storeJpaUserProfilePicture(final DbUser user, FileInfo originalVersionImageFile, RepositoryManager rm) {

		// The stored name is always a .png name derived from the upload's name, whatever format
		// was uploaded.
		String fileName = JavaFileUtil.stripExtension(originalVersionImageFile.getFilename()) + ".png";

		UserManager um = rm.getUserManager();

		JpaUserProfilePicture existingJpaPic = um.getProfilePicture(user, fileName);

		// An earlier picture with the same name is removed in the same transaction, so within this
		// path a user never ends up with two pictures of one name.
		if (existingJpaPic != null) {
			rm.getEntityManager().remove(existingJpaPic);
		}

		// One timestamp is shared by the picture row and every version created for it.
		Date fileDate = new Date();

		JpaUser jpaUser = um.getUser(user);

		JpaUserProfilePicture jpaPic = new JpaUserProfilePicture(fileDate, fileName, jpaUser);

		String filePre = JavaFileUtil.stripExtension(fileName);
		String fileExt = "png"; // every version is always stored as a PNG
		// Every display type gets a version attempt in enum order. The first reported error
		// throws, the picture is not stored, and addPicture's catch turns the failure into an
		// IOException.
		for (ProfilePicture.DisplayType displayType: ProfilePicture.DisplayType.values()) {
			String versionError = createAndStoreVersion(originalVersionImageFile, fileDate, filePre, fileExt, displayType, jpaPic);
			if (versionError != null) {
				throw new IllegalStateException(versionError);
			}
		}

		// The picture is persisted only after all versions were attached to it.
		rm.storeObject(jpaPic);

		if (Debug.usersetup.enabled()) {
			Debug.usersetup.println(
					"Successfully added user profile picture ", jpaPic.getFileName(), " (", jpaPic.getObjectId(), ") belonging to user ", user.getName(), " (", Integer.toString(user.getId()), ")."
			);
		}

		return new DbStoredPicture(jpaPic);
	}

	private final String createAndStoreVersion(FileInfo originalVersionImageFile, Date fileDate, String filePre,
			String fileExt, ProfilePicture.DisplayType displayType, JpaUserProfilePicture jpaPic) {

		// The per-type name comes from the inherited getFileNameForDisplayType and is stripped of
		// any path, so only a bare file name is stored.
		final String versionFileName = JavaFileUtil.stripPath(getFileNameForDisplayType(displayType, filePre, fileExt));

		// The image row starts with zero width and height and no content; both are filled in only
		// after scaling succeeds.
		final JpaImageFileData versionFileData = JpaImageFileData.newImage(versionFileName, fileDate, 0, 0, MimeTypeManager.getMimeTypeFromExt(fileExt), null);

		// The original stream is reopened for each display type, so the FileInfo must be readable
		// once per DisplayType value, and try-with-resources closes each stream.
		try (InputStream originalImageStream = originalVersionImageFile.getInputStream()) {

			ByteArrayOutputStream versionImageStream = new ByteArrayOutputStream();

			// Scales the original into an in-memory PNG no larger than the display type's maximum
			// dimensions.
			ImageUtil.ImageCreationResult result = ImageUtil.createScaledPNG(originalImageStream, versionImageStream, displayType.getMaxDimensions());

			// ALREADY_EXISTS leaves this display type without a version on the picture; any caught
			// exception makes the caller abort the whole upload.
			switch (result.getStatus()) {
				case ALREADY_EXISTS:

					Debug.usersetup.println("Profile picture was already stored ");

					return null;

				case FAILURE:

					// A scaling failure rethrows the reported error, which the catch below logs
					// before the caller aborts the whole upload.
					throw result.error();

				// Any other status falls through to copy the scaled bytes and dimensions into the
				// version row.
				default:

					break;
			}

			versionFileData.setContent(versionImageStream.toByteArray());

			Dimensions<Integer> dimensions = result.dimensions();

			// The stored width and height are those reported for the scaled image, not the
			// original's.
			versionFileData.setWidth(dimensions.getWidth());
			versionFileData.setHeight(dimensions.getHeight());

			// Attaching the version to the picture makes it part of what storeObject persists.
			jpaPic.setVersion(versionFileData, displayType);

			return null;
		}
		catch (Exception e) {
			// Only exceptions reach this point; the warning names the display type and version
			// file before the error message is returned.
			Debug.logWarning(
					Debug.usersetup, e,
					"There was an unexpected error creating the " + displayType.getName() + " image file " + versionFileName);
		}

		// The returned message makes the only caller abort the upload, so a conversion failure is
		// not stored silently.
		return "The file " + originalVersionImageFile.getFilename() + " was successfully uploaded, but could not be converted to a PNG for storage.";
	}

	/**
	 * Read-only view of one stored JpaUserProfilePicture; every accessor reads straight through to
	 * that row.
	 */
	public static final class DbStoredPicture implements ProfilePictureManager.StoredPicture {

		private final JpaUserProfilePicture picture;

		/**
		 * Keeps the input order and gives an empty list for null input, so callers can iterate
		 * without a null check.
		 */
		public static final List<DbStoredPicture> jpaUserProfilePicturesToProfilePictureDatas(List<JpaUserProfilePicture> jpaPics) {

			List<DbStoredPicture> ret = new ArrayList<DbStoredPicture>();
			if (jpaPics != null) {
				for (JpaUserProfilePicture jpaPic: jpaPics) {
					ret.add(new DbStoredPicture(jpaPic));
				}
			}

			return ret;
		}

		/**
		 * The private constructor means only this file's code wraps rows, from query results or
		 * after a store.
		 */
		private DbStoredPicture(JpaUserProfilePicture picture) {

			this.picture = picture;
		}

		@Override
		public final String getFileName() {

			return picture.getFileName();
		}

		@Override
		public final Date getLastModified() {

			// The picture's record time, set from the upload's timestamp, serves as its
			// last-modified date.
			return picture.getRecordTime();
		}

		@Override
		public final DbProfilePictureIconFile getVersion(ProfilePicture.DisplayType displayType) {
			// Each call builds a new wrapper around the row's version for that type; nothing is
			// cached.
			return new DbProfilePictureIconFile(this, picture.getVersion(displayType), displayType);
		}

		@Override
		public final DbUser getOwningUser() {

			// The owner is resolved by user id through the current journal's atoms, not the
			// journalInfo of the manager that loaded the picture.
			return DbEngine.getCurrentDbJournalInfo().atoms().getUser(picture.getUser().getUserId());
		}

		@Override
		public final PrincipalEncodingParts getOwningPrincipalEncodingParts() {

return null;
		}

		@Override
		public final ProfilePicture.OwnershipScope getOwnershipScope() {

			// A user id of -1 marks a custom default picture; any other id, such as 42, gives USER
			// scope.
			return (picture.getUser().getUserId() == -1) ? ProfilePicture.OwnershipScope.CUSTOM_DEFAULT : ProfilePicture.OwnershipScope.USER;
		}
	}

	/**
	 * Exposes one stored version as an icon file; name, type, size, date and content all come from
	 * its JpaImageFileData.
	 */
	public static final class DbProfilePictureIconFile extends AbstractIconFile implements ProfilePictureFile {

		private final DbStoredPicture stored;
		private final JpaImageFileData fileData;
		private final ProfilePicture.DisplayType displayType;

		public DbProfilePictureIconFile(DbStoredPicture stored, JpaImageFileData fileData, ProfilePicture.DisplayType displayType) {
			this.stored = stored;
			this.fileData = fileData;
			this.displayType = displayType;
		}

		/**
		 * Shows only the class name and file data; toDebugString adds the original dimensions and
		 * an invalid marker.
		 */
		@Override
		public final String toString() {

			StringBuilder ret = new StringBuilder();

			ret.append(getClass().getSimpleName());
			ret.append(":{");
			ret.append(fileData);
			ret.append("}");

			return ret.toString();
		}

		@Override
		public final Icon.ImageResourceType getImageResourceType() {

			return Icon.ImageResourceType.PROFILE_PICTURE;
		}

		@Override
		public final String toDebugString() {

			StringBuilder ret = new StringBuilder();

			ret.append(getClass().getSimpleName());
			ret.append(":{");
			ret.append(fileData);

			Dimensions<Integer> originalDimensions = getOriginalDimensions();

			if (originalDimensions != null) {

				ret.append(" (");
				ret.append(originalDimensions);
				ret.append(")");
			}

			if (!isValid()) {
				ret.append(" [INVALID]");
			}

			ret.append("}");

			return ret.toString();
		}

		@Override
		public final String getFilename() {
			return fileData.getFileName();
		}

		@Override
		public final String getContentType() {
			return fileData.getContentType();
		}

		@Override
		public final String getContentId() {
			return fileData.getContentId();
		}

		@Override
		public final InputStream getInputStream() {
			// Each call returns a new stream over the stored bytes, so callers can read the
			// content more than once.
			return new ByteArrayInputStream(fileData.getContent());
		}

		@Override
		protected final boolean isUnderlyingFileValid() {
			// The underlying data is reported as valid in every case.
			return true;
		}

		@Override
		public final long getByteSize() {
			return fileData.getByteSize();
		}

		@Override
		public final Date getLastModified() {
			return fileData.getRecordTime();
		}

		@Override
		public final String getDirectURL(TractionUrlGenerator urlgen) {

return null;
		}

		@Override
		public final ProfilePicture.DisplayType getDisplayType() {
			return displayType;
		}

		@Override
		public final ProfilePicture.OwnershipScope getOwnershipScope() {

			return stored.getOwnershipScope();
		}

		@Override
		public final ProfilePictureFile getOtherVersion(ProfilePicture.DisplayType otherType) throws IOException {

			// A null type is treated as ORIGINAL, so asking for null from the original version
			// returns this same object.
			otherType = ObjectUtils.getIfNull(otherType, ProfilePicture.DisplayType.ORIGINAL);

			if (otherType == displayType) {

				return this;
			}
			else {

				// Any other type is fetched through the owning DbStoredPicture, which builds a new
				// wrapper for it.
				return stored.getVersion(otherType);
			}
		}
	}

	@Override
	public final void importPicture(ProfilePictureRecord record) throws IOException {

		// The owner is resolved against the current journal, and the original file goes through
		// addPicture again, so every version is rebuilt and a picture with the same name is
		// replaced.
		addPicture(
				record.owner.getUser(DbEngine.getCurrentDbJournalInfo().atoms()),
				record.originalVersion.file.getFileInfo());
	}

	@Override
	public final void deleteResizedPictureImages() {

		throw new NotQuiteImplementedException();
	}
}
