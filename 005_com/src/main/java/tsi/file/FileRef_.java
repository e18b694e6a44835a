package tsi.file;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.FilePermissions;
import com.bralatix.sdk.admin.FilePermission;
import com.bralatix.sdk.event.FileNotifier;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.sdk.LocalFile;
import core.traction.sdk.event.Notifier_;
import core.traction.sdk.file.AbstractFileRefImpl;
import core.traction.sdk.file.FileManipulationException;
import core.traction.sdk.file.FileRefImpl;
import core.traction.sdk.file.FileRefImplWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import tsi.sdk.Context_;

/**
 * File-based {@link FileRefImpl} that operates on the local file
 * mapped from the system file area for the given uri.
 */
public final class FileRef_ extends AbstractFileRefImpl {
	/** 
	 * Creates or ensures access to an existing FileRef for the given
	 * context and uri specification.  This is a convenience method to allow
	 * access from the client side of the code.
	 *  
	 * @param context the current or desired context
	 * @param uri the uri / path specification
	 * 
	 * @return a FileRef instance representing the given file specification
	 * @throws AuthenticationException in the unlikely event the credentials used to open the context are insufficient to access it
	 */
	public static final FileRef getFileRef(final Context_ context, final String uri) throws AuthenticationException {
		Objects.requireNonNull(context, "Context");
		Objects.requireNonNull(uri, "URI");
		// Checked before any instance is created, so a caller without permission gets no
		// reference.
		hasAnyFileRefPermission(context, uri);
		FileRef_ ret = getInstance(context, uri);
		return new FileRefImplWrapper<FileRef_>(ret);
	}
	
	/** 
	 * Creates or ensures access to an existing FileRef for the given
	 * context and uri specification but with the specially granted permissions. This is a convenience method to allow
	 * access from the client side of the code.
	 * 
	 * @param context the current or desired context
	 * @param uri the uri / path specification
	 * @param specialPermissions the set of permissions to apply to this file reference
	 * 
	 * @return a FileRef instance representing the given file specification
	 * @throws AuthenticationException in the unlikely event the credentials used to open the context are insufficient to access it
	 */
	public static final FileRef getFileRef(final Context_ context, final String uri, final Set<FilePermission> specialPermissions)
			throws AuthenticationException {
		Objects.requireNonNull(context, "Context");
		Objects.requireNonNull(uri, "URI");
		hasAnyFileRefPermission(context, uri, specialPermissions);

		FileRef_ ret = getInstance(context, uri, specialPermissions);
		return new FileRefImplWrapper<FileRef_>(ret);
	}
	
	/** 
	 * Directly create File Reference implementation object.
	 * <p><b>DANGER!</b>: be sure to check / open the context before
	 * using this method, if you create one out of context you
	 * may cause errors later in performing operations on the file.
	 * @param context the current or desired context
	 * @param uri the uri / path specification
	 * 
	 * @return a FileRef for the context / uri combination.
	 */
	public static final FileRef_ getInstance(final Context_ context, final String uri) {
		// An empty permission set means no special grants beyond normal checks.
		return getInstance(context, uri, EnumSet.noneOf(FilePermission.class));
	}
	
	/** 
	 * Directly create File Reference implementation object.
	 * <p><b>DANGER!</b>: be sure to check / open the context before
	 * using this method, if you create one out of context you
	 * may cause errors later in performing operations on the file.
	 * @param context the current or desired context
	 * @param uri the uri / path specification
	 * @param specialPermissions the set of permissions to apply to this file reference
	 * 
	 * @return a FileRef for the context / uri combination.
	 */
	public static final FileRef_ getInstance(final Context_ context, final String uri, final Set<FilePermission> specialPermissions) {
		Objects.requireNonNull(context, "Context");
		Objects.requireNonNull(uri, "URI");
		// The uri is mapped to a local system file once at creation; later operations use that
		// File.
		return new FileRef_(context, uri, Engine.config.getMappedSystemFile(LocalFile.getFilePathForUrlPath(uri)), specialPermissions);
	}
	
	private static final Notifier_ getNotifier() {
		return Notifier_.getInstance();
	}
	
	private static final void safelyFireFileEvent(final FileNotifier notifier, final Context aContext, final String aPath) {
		try {
			// Listener failures are caught so a completed file operation is never reported as
			// failed.
			notifier.notify(aContext, aPath);
		} catch (Exception e) {
			// Never let event listener errors affect the thread that fires them.
			Debug.logError(e, "Failed to trigger event listeners via " + notifier + " for " + aPath);
		}
	}
	
	private final File file;
	private final Set<FilePermission> specialPermissions;

	private FileRef_(final Context_ context, final String uri, File file, final Set<FilePermission> specialPermissions) {
		super(context, uri);
		this.file   = file;
		this.specialPermissions = specialPermissions;
	}

	@Override
	protected final FilePermissions getInitFilePermissions() {
		// Either the special permissions or the file's own grant access; a null set grants nothing extra.
		if (specialPermissions == null)
			return super.getInitFilePermissions();
		return FilePermission.either(FilePermission.forSet(specialPermissions), super.getInitFilePermissions());
	}
	
	@Override
	protected final void closeImpl() {
		// Nothing to do (implied to be file open/close).
	}

	final File getFile() {
		return file;
	}

	@Override
	public final boolean mkdir() throws FileManipulationException {
		checkClosedWriteX();
		try {
			// mkdir creates only the last path element; a missing parent makes it fail with "could
			// not be created".
			final boolean success = file.mkdir();
			if (!success) {
				if (!file.isDirectory()) {
					if (file.exists()) {
						throw new FileManipulationException("Can't create a directory where there is already a (non-directory) file.");
					} else {
						throw new FileManipulationException("The directory could not be created.");
					}
				} else return false;
			}
		} catch (SecurityException e) {
			throw new FileManipulationException(e);
		}
		
		fireFileEvent(getNotifier().createDirectory());
		
		return true;
	}

	@Override
	public final void put(FileInfo source) throws FileManipulationException {
		checkClosedWriteX();
		// Existence is captured before the copy so the event says edit for an overwrite and create
		// for a new file.
		final boolean exists = file.exists();
		
		if (source instanceof LocalFile) {
			copyFileOnDisk((LocalFile)source);
		} else {
			copyBytes(source);
		}

		fireFileEvent(exists ? getNotifier().editFile() : getNotifier().createFile());
	}
	
	private final void copyBytes(FileInfo source) throws FileManipulationException {
		try (InputStream in = source.getInputStream()) {
			// Replaces any existing target; without that option Files.copy fails when the file
			// exists.
			Files.copy(
				in,
				file.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
			// Need to explicitly expire file permissions so the new file copied here gets the correct permissions.
			expireFilePermissions();
		} catch (IOException e) {
			Debug.logWarning(Debug.webdav, e, "Unable to copy the contents of the file " + source + " into the destination " + file);
			throw new FileManipulationException(e);
		} 
	}

	private final void copyFileOnDisk(LocalFile source) throws FileManipulationException {
		try {
			Files.copy( 
				source.getLocalFile().toPath(), 
				file.toPath(), 
				StandardCopyOption.REPLACE_EXISTING);
			// Need to explicitly expire file permissions so the new file copied here gets the correct permissions.
			expireFilePermissions();
		} catch (IOException e) {
			throw new FileManipulationException(e);
		}
	}

	@Override
	public final boolean exists() {
		checkClosedReadX();
		return file.exists();
	}

	@Override
	public final com.bralatix.sdk.File get(CJournalRequest jrequest) {
		checkClosedReadX();
		return LocalFile.createInstanceForAllowedResource(jrequest, uriSpec, null, false);
	}

	@Override
	public final void delete() throws FileManipulationException {
		checkClosedWriteX();
		try {
			// Nuke will autodetect if the file is a directory
			if (!JavaFileUtil.nuke(file)) {
				if (file.exists()) {
					throw new FileManipulationException("Delete failed.");
				} else {
					throw new FileManipulationException("Delete failed, file does not exist.");
				}
			}
			expireFilePermissions();
			fireFileEvent(getNotifier().deleteFile());
		} catch (SecurityException e) {
			throw new FileManipulationException(e);
		}
	}

	@Override
	public final FileRef rename(String name) throws FileManipulationException {
		checkClosedWriteX();
		try {
			String base = JavaFileUtil.stripFile(uriSpec);
			// A new name that maps back to the current URI is treated as renaming a file to itself.
			if ((base + name).equals(uriSpec)) {
				// Ignore request to rename a file to itself - log a warning, and return this same instance.
				Debug.logWarning("Ignoring no-op rename requested for " + uriSpec);
				return new FileRefImplWrapper<FileRef_>(this);
			}
			
			// The target stays in the same directory as this file, with only the last name
			// changed.
			FileRef_ ret = getInstance(ctx, base + name);
			// On success both sides expire permissions and fire events, delete for the old path
			// and create for the new one.
			if (JavaFileUtil.move(file, ret.getFile())) {
				expireFilePermissions();
				fireFileEvent(getNotifier().deleteFile());

				ret.expireFilePermissions();
				ret.fireFileEvent(getNotifier().createFile());
				return new FileRefImplWrapper<FileRef_>(ret);
			}
			// A failed move onto an existing target is reported separately from other failures.
			if (ret.getFile().exists()) {
				throw new FileManipulationException("Remame failed, file already exists.");
			}
		} catch (IOException | SecurityException e) {
			throw new FileManipulationException(e);
		}
		throw new FileManipulationException("Rename failed.");
	}

	@Override
	public final void moveFrom(final FileRefImpl source) throws FileManipulationException {
		checkClosedWriteX();
		
		if (source instanceof FileRef_) {
			// Both sides are local files, so a direct disk move replaces copy and delete.
			moveFileOnDisk((FileRef_)source);
		} else {
			moveByCopyingAndDeleting(source);
		}
	}

	private final void moveFileOnDisk(FileRef_ source) throws FileManipulationException {
		try {
			// The events fire only when move reports success.
			if (!JavaFileUtil.move(source.file, file)) throw new FileManipulationException("Move failed.");
			source.fireFileEvent(getNotifier().deleteFile());
			expireFilePermissions();
			
			fireFileEvent(getNotifier().createFile());
		} catch (IOException | SecurityException e) {
			throw new FileManipulationException(e);
		}
	}
	
	private final void moveByCopyingAndDeleting(FileRefImpl source) throws FileManipulationException {
		com.bralatix.sdk.File sourceObj = source.get(getContext().createCleanJournalRequest());
		// Directories are recreated as a structure; plain files have their bytes copied.
		if (sourceObj.isDirectory()) {
			copyDirectoryStructure(sourceObj);
		} else {
			copyBytes(sourceObj);
		}
		try {
			// A failed source delete still propagates, but only after the finally block runs.
			source.delete();
		} finally {
			// The copy is in place even if deleting the source failed
			expireFilePermissions();
			
			fireFileEvent(getNotifier().createFile());
		}
	}
	
	/**
	 * Notifies any event handlers that the file specified by this file descriptor has been changed/created/deleted/edited.
	 * @param notifier the notifier associated with the event, may be <i>null</i>
	 */
	private final void fireFileEvent(final FileNotifier notifier) {
		// A null notifier means no event of this kind is configured, so nothing is fired.
		if (notifier == null) return;
		safelyFireFileEvent(notifier, ctx, uriSpec);
	}
}
