package tsi.file;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.ImageUtil;
import com.bralatix.sdk.util.ProfilePictureFile;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.bralatix.sdk.view.ProfilePicture;

import core.traction.sdk.view.AbstractSimpleProfilePictureFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

/**
 * An abstract base class for classes representing the file for a specific version of a
 * user's profile picture at a specific filesystem location. A missing version is created
 * from the original picture on demand.
 */
abstract class AbstractSpecificVersionProfilePictureFile
		extends AbstractSimpleProfilePictureFile
		implements ProfilePictureFile {

	private final File versionFile;

	/**
	 * The version data supplies only the content type; the bytes come from versionFile.
	 */
	private final FileData versionData;

	private final String ownerIdForLock;

	private final ProfilePicture.DisplayType displayType;

	/**
	 * Caches that the version file is known to exist, so later calls skip both the lock and the
	 * disk check.
	 */
	private final AtomicBoolean exists;

	public AbstractSpecificVersionProfilePictureFile(final File VersionFile,
			final FileData VersionData, final String OwnerId,
			final ProfilePicture.DisplayType DisplayType) {
		this.versionFile = VersionFile;
		this.versionData = VersionData;
		this.ownerIdForLock = OwnerId;
		this.displayType = DisplayType;
		this.exists = new AtomicBoolean(false);
	}

	@Override
	public final boolean equals(final Object o) {
		// Equality and hashing use only the version file, so two objects for the same location are
		// equal whatever their display type or owner.
		if (o instanceof AbstractSpecificVersionProfilePictureFile) {
			AbstractSpecificVersionProfilePictureFile other =
				(AbstractSpecificVersionProfilePictureFile)o;
			if (!Objects.equals(this.versionFile, other.versionFile)) return false;
			return true;
		}
		return false;
	}

	@Override
	public final int hashCode() {
		return Objects.hash(this.versionFile);
	}

	@Override
	public final String toString() {
		final StringBuilder ret = new StringBuilder();
		ret.append(this.getClass().getSimpleName());
		ret.append(":{");
		ret.append(this.versionFile);
		ret.append("}");
		return ret.toString();
	}

	@Override
	public final String toDebugString() {
		final StringBuilder ret = new StringBuilder();
		ret.append(this.getClass().getSimpleName());
		ret.append(":{");
		ret.append(this.versionFile);
		final Dimensions<Integer> originalDimensions = this.getOriginalDimensions();
		if (originalDimensions != null) {
			ret.append(" (");
			ret.append(originalDimensions);
			ret.append(")");
		}
		if (!this.isValid()) {
			ret.append(" [INVALID]");
		}
		ret.append("}");
		return ret.toString();
	}

	protected final File getFile() {
		return this.versionFile;
	}

	@Override
	public final String getFilename() {
		return this.versionFile.getName();
	}

	@Override
	public final String getContentType() {
		return this.versionData.getContentType();
	}

	@Override
	public final ProfilePicture.DisplayType getDisplayType() {
		return this.displayType;
	}

	@Override
	public final File getFileOnDisk() throws IOException {
		this.ensureVersionExists();
		return this.versionFile;
	}

	@Override
	public final String getIdentityFilePath() {
		return this.versionFile.getPath();
	}

	protected final void ensureVersionExists()
			throws IOException {
		// Check to see whether the version is already known to be available:
		if (this.exists.get()) return;

		// Not known to be present. Hold the version lock while checking for and
		// creating this version:
		final Lock versionLock = this.getVersionLock();
		// The lock is keyed by owner and version file, so concurrent requests for the same version
		// create it only once.
		versionLock.lock();
		try {
			this.ensureVersionExistsImpl();
		} finally {
			versionLock.unlock();
		}
	}

	private final void ensureVersionExistsImpl()
			throws IOException {
		// Rechecked under the lock because another thread may have set the flag while this one
		// waited.
		if (this.exists.get()) return; // Another thread may have created it while we were
																		// waiting for the lock.

		if (this.versionFile.exists()) {
			this.exists.set(true);
			return;
		}
		Debug.file.println("Profile picture ", this.versionFile,
				" doesn't yet exist; attempting to create it.");
		// If we need to, we should create the profile picture version here:
		final File originalVersionFile = this.getOriginalVersionFile();
		// Without the original there is nothing to scale from, so the caller gets
		// FileNotFoundException.
		if (!originalVersionFile.exists()) {
			Debug.logWarning("Cannot find original picture file " + originalVersionFile + ".");
			throw new FileNotFoundException("Cannot find the requested user profile picture.");
		}
		try (Resource resource = Meter.profilePictureCreateVersion.getTimer().start()) {
			this.createMissingVersion();
		}
		// Set only after creation returns normally; a thrown failure leaves the flag false so the
		// next call retries.
		this.exists.set(true);
	}

	private final Lock getVersionLock() throws IOException {
		return FileProfilePictureManager.getVersionLock(this.ownerIdForLock,
				this.versionFile);
	}

	private final void createMissingVersion()
			throws IOException {
		final File originalVersionFile = this.getOriginalVersionFile();
		final ImageUtil.ImageCreationResult result = ImageUtil.createScaledPNG(originalVersionFile,
				this.versionFile, this.displayType.getMaxDimensions());
		switch (result.getStatus()) {
			// Another creator won the race; the file is usable, but the stored dimensions are not
			// updated here.
			case ALREADY_EXISTS:
				Debug.file.println("Scaled version of user profile image ", this.versionFile,
						" has already been created.");
				break;
			case SUCCESS:
				this.updateDimensions(result.dimensions());
				Debug.file.println("Successfully created scaled version of user profile image ",
						this.versionFile, " (", this.getOriginalDimensions(), ")");
				break;
			case FAILURE:
				{
					Exception e = result.error();
					// IO and runtime errors are rethrown as they are; any other checked exception
					// is wrapped in IOException.
					if (e instanceof IOException ioe) { throw ioe; }
					if (e instanceof RuntimeException re) { throw re; }
					throw new IOException(
							"Failed to create scaled version of user profile image " + originalVersionFile, e);
				}
		}
	}

	/**
	 * Retrieve the file representing the original file used to produce the specific version.
	 * 
	 * @return The File representing the original profile image file.
	 */
	protected abstract File getOriginalVersionFile();
}
