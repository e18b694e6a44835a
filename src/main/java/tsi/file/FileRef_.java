/*
 * A file reference bound to a local disk File, resolved from its URI through the engine's mapped
 * system path. The getFileRef factories run a permission check first and then return the instance
 * inside a FileRefImplWrapper. Every mutating method calls checkClosedWriteX before it touches the
 * disk. After a change it may expire the permissions and dispatch a file event for the affected
 * URI; listener failures are logged, not thrown. Moves between two direct instances of this class
 * use a disk move, while any other source is copied and then deleted.
 */
package tsi.file;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.FilePermissions;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.FilePermission;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.sdk.LocalFile;
import core.traction.sdk.event.FileEventDispatcher;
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

public final class FileRef_ extends AbstractFileRefImpl
{
	private final File file;
	private final Set<FilePermission> specialPermissions;

	/**
	 * hasAnyFileRefPermission runs before the instance is built. This overload ends in getInstance
	 * with an empty special-permission set.
	 */
	public static final FileRef getFileRef(Context_ ctx, String uri) throws AuthenticationException
	{
		Objects.requireNonNull(ctx, "Context");
		Objects.requireNonNull(uri, "URI");

		hasAnyFileRefPermission(ctx, uri);

		return new FileRefImplWrapper<FileRef_>(getInstance(ctx, uri));
	}

	public static final FileRef getFileRef(Context_ ctx, String uri, Set<FilePermission> specialPermissions) throws AuthenticationException
	{
		Objects.requireNonNull(ctx, "Context");
		Objects.requireNonNull(uri, "URI");

		hasAnyFileRefPermission(ctx, uri, specialPermissions);

		return new FileRefImplWrapper<FileRef_>(getInstance(ctx, uri, specialPermissions));
	}

	public static final FileRef_ getInstance(Context_ ctx, String uri)
	{
		// An empty EnumSet, not null, so getInitFilePermissions takes its combining branch, with
		// nothing extra granted.
		return getInstance(ctx, uri, EnumSet.noneOf(FilePermission.class));
	}

	/**
	 * The special permissions are granted in addition to the file's own. The File is resolved from
	 * the URI's local path through the configured system mapping.
	 */
	public static final FileRef_ getInstance(Context_ ctx, String uri, Set<FilePermission> specialPermissions)
	{
		Objects.requireNonNull(ctx, "Context");
		Objects.requireNonNull(uri, "URI");

		return new FileRef_(ctx, uri, Engine.config.getMappedSystemFile(LocalFile.getFilePathForUrlPath(uri)), specialPermissions);
	}

	/**
	 * Catching every Exception means a disk change that already succeeded is never reported as
	 * failed because a listener threw.
	 */
	private static final void dispatchFileEventSafe(FileEventDispatcher dispatcher, Context context, String uri)
	{
		try
		{
			dispatcher.dispatch(context, uri);
		}
		catch (Exception e)
		{
			Debug.logError(e, "Failed to trigger event listeners via " + dispatcher + " for " +uri);
		}
	}

	/**
	 * specialPermissions is kept as given and may be null, which getInitFilePermissions handles.
	 */
	private FileRef_(Context_ ctx, String uri, File file, Set<FilePermission> specialPermissions)
	{
		super(ctx, uri);
		this.file = file;
		this.specialPermissions = specialPermissions;
	}

	@Override
	protected final FilePermissions getInitFilePermissions()
	{
		// Either the special permissions or the file's own grant access; a null set grants nothing extra.
		if (specialPermissions == null)
			return super.getInitFilePermissions();
		return FilePermission.either(FilePermission.forSet(specialPermissions), super.getInitFilePermissions());
	}

	// ----------------------------------------------------------------

	@Override
	protected final void closeImpl() { }

	// ----------------------------------------------------------------

	final File getFile()
	{
		return this.file;
	}

	// ----------------------------------------------------------------

	@Override
	public final boolean mkdir() throws FileManipulationException
	{
		checkClosedWriteX();

		try
		{
			// File.mkdir returns false both when the directory already exists and when creation
			// fails. An existing directory yields false with no event. An existing non-directory
			// file, or a failed creation, throws.
			if (!this.file.mkdir())
			{
				if (!this.file.isDirectory())
				{
					if (this.file.exists()) throw new FileManipulationException("Can't create a directory where there is already a (non-directory) file.");
					else throw new FileManipulationException("The directory could not be created.");
				}
				else return false;
			}
		}
		catch (SecurityException e)
		{
			throw new FileManipulationException(e);
		}

		// Reached only when mkdir created the directory, so the event never fires for a directory
		// that already existed.
		dispatchFileEvent(FileEventDispatcher.DIRECTORY_CREATE);

		return true;
	}

	@Override
	public final void put(FileInfo sourceFile) throws FileManipulationException
	{
		checkClosedWriteX();

		// Captured before copying, because the copy creates the file; it picks EDIT for an
		// overwrite and FILE_CREATE for a new file.
		final boolean exists = this.file.exists();

		// A LocalFile source is copied path to path on disk. Any other FileInfo is streamed from
		// its getInputStream.
		if (sourceFile instanceof LocalFile)
		{
			copyFileOnDisk((LocalFile)sourceFile);
		}

		else copyBytes(sourceFile);

		dispatchFileEvent((exists) ? FileEventDispatcher.EDIT : FileEventDispatcher.FILE_CREATE);
	}

	private final void copyBytes(FileInfo sourceFile) throws FileManipulationException
	{
		try
		{
			try (InputStream in = sourceFile.getInputStream())
			{
				// REPLACE_EXISTING overwrites the target. The permissions expire only after the
				// copy returns without an IOException.
				Files.copy(in, this.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				expireFilePermissions();
			}
		}
		catch (IOException e)
		{
			Debug.logWarning(Debug.webdav, e, "Unable to copy the contents of the file " + sourceFile + " into the destination " + this.file);
			throw new FileManipulationException(e);
		}
	}

	private final void copyFileOnDisk(LocalFile sourceFile) throws FileManipulationException
	{
		try
		{
			Files.copy(sourceFile.getLocalFile().toPath(), this.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			expireFilePermissions();
		}
		catch (IOException e) { throw new FileManipulationException(e); }
	}

	@Override
	public final boolean exists()
	{
		checkClosedReadX();
		return this.file.exists();
	}

	@Override
	public final void delete() throws FileManipulationException
	{
		checkClosedWriteX();

		try
		{
			// When nuke returns false, exists() chooses the message: the file is still there, or
			// it never was.
			if (!JavaFileUtil.nuke(this.file))
			{
				if (this.file.exists()) throw new FileManipulationException("Delete failed.");
				else throw new FileManipulationException("Delete failed, file does not exist.");
			}

			expireFilePermissions();

			dispatchFileEvent(FileEventDispatcher.DELETE);
		}
		catch (SecurityException e)
		{
			throw new FileManipulationException(e);
		}
	}

	@Override
	public final FileRef rename(String name) throws FileManipulationException
	{
		checkClosedWriteX();

		try
		{
			// base is the parent URI prefix that the new name is appended to. A name that maps back
			// to the current URI is treated as a no-op.
			final String base = JavaFileUtil.stripLastPathComponent(this.uriSpec);

			// If the parent prefix plus "/" plus the new name equals the current URI, a wrapper
			// around this same instance is returned and the disk is left untouched.
			if ((base + "/" + name).equals(this.uriSpec))
			{
				Debug.logWarning("Ignoring no-op rename requested for " + this.uriSpec);
				return new FileRefImplWrapper<FileRef_>(this);
			}

			// Built through the two-argument getInstance, so the new reference gets an empty
			// special-permission set and does not inherit this one's.
			final FileRef_ ret = FileRef_.getInstance(this.ctx, base + "/" + name);

			// On success the old URI gets DELETE and the new URI gets FILE_CREATE. If move returns
			// false, an existing target gives a specific message; otherwise control falls through
			// to the generic failure below.
			if (JavaFileUtil.move(this.file, ret.getFile()))
			{
				expireFilePermissions();
				dispatchFileEvent(FileEventDispatcher.DELETE);

				ret.expireFilePermissions();
				ret.dispatchFileEvent(FileEventDispatcher.FILE_CREATE);

				return new FileRefImplWrapper<FileRef_>(ret);
			}
			else if (ret.getFile().exists()) throw new FileManipulationException("Remame failed, file already exists.");
		}
		catch (IOException | SecurityException e) { throw new FileManipulationException(e); }

		throw new FileManipulationException("Rename failed.");
	}

	@Override
	public final void moveFrom(FileRefImpl sourceFile) throws FileManipulationException
	{
		checkClosedWriteX();

		// Only a direct FileRef_ takes the disk move. Any other FileRefImpl is loaded, copied into
		// this file and then deleted.
		if (sourceFile instanceof FileRef_) moveFileOnDisk((FileRef_)sourceFile);

		else moveByCopyingAndDeleting(sourceFile);
	}

	private final void moveFileOnDisk(FileRef_ sourceFile) throws FileManipulationException
	{
		try
		{
			// The events fire only when move reports success.
			if (!JavaFileUtil.move(sourceFile.file, this.file)) throw new FileManipulationException("Move failed.");
			// Runs only after move reports success. The source URI gets DELETE before this URI
			// expires its permissions and gets FILE_CREATE.
			sourceFile.dispatchFileEvent(FileEventDispatcher.DELETE);
			expireFilePermissions();
			dispatchFileEvent(FileEventDispatcher.FILE_CREATE);
		}
		catch (IOException | SecurityException e) { throw new FileManipulationException(e); }
	}

	private final void moveByCopyingAndDeleting(FileRefImpl sourceFile) throws FileManipulationException
	{
		final com.bralatix.sdk.File sourceObj;

		try
		{
			// Authentication, load and not-found failures are rethrown unchecked, before anything
			// is written.
			sourceObj = sourceFile.get();
		}
		catch (AuthenticationException | DocumentLoadFailedException | FileNotFoundException e) { throw new TractionRuntimeException("The source file could not be loaded.", e); }

		// A directory source goes through copyDirectoryStructure; a plain file goes through
		// copyBytes.
		if (sourceObj.isDirectory()) copyDirectoryStructure(sourceObj);

		else copyBytes(sourceObj);

		// The finally block runs even if deleting the source throws, because the copy has already
		// landed here. This reference expires its permissions and fires FILE_CREATE, and the
		// delete exception still propagates.
		try
		{
			sourceFile.delete();
		}
		finally
		{
			expireFilePermissions();
			dispatchFileEvent(FileEventDispatcher.FILE_CREATE);
		}
	}

	private final void dispatchFileEvent(FileEventDispatcher dispatcher)
	{
		// A null dispatcher is ignored, so no event is sent.
		if (dispatcher == null) return;

		dispatchFileEventSafe(dispatcher, this.ctx, this.uriSpec);
	}
}
