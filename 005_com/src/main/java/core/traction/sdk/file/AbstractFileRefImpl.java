package core.traction.sdk.file;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.FilePermissions;
import com.bralatix.sdk.admin.FilePermission;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.file.FileException;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.JavaUtil;
import com.bralatix.sdk.util.meter.Meter;

import java.lang.ref.Cleaner;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import tsi.file.AbstractFileRepository;
import tsi.sdk.Context_;

/**
 * Base for file references. It tracks the closed state, meters open instances through a Cleaner,
 * and caches permissions lazily.
 */
public abstract class AbstractFileRefImpl implements FileRefImpl {

	protected final Context_ ctx;
	protected final String uriSpec;
	private FilePermissions filePermissions;
	private final Cleaner.Cleanable cleaner;

	/**
	 * Checked exceptions can't be passed out of the Consumer callback, so we need to wrap them.
	 * 
	 * @see #copyDirectoryStructure(File)
	 */
	private static final class RecreateDirectoryStructureCallbackException extends RuntimeException {

		private static final long serialVersionUID = -362147748027987613L;

		private RecreateDirectoryStructureCallbackException(Throwable cause) {
			super(cause);
		}

		/**
		 * Restores the checked exception thrown inside the callback. Other causes are converted,
		 * keeping only their message.
		 */
		public final void throwException() throws FileManipulationException {
			Throwable cause = getCause();
			if (cause instanceof FileManipulationException) {
				throw (FileManipulationException) cause;
			}
			throw new FileManipulationException(cause.getMessage());
		}
	}

	// These are the permissions that allow access to a FileRef.
	private static final Permission[] fileRefPermissions() {
		return new Permission[] { Permission.READ, Permission.AUTHOR, Permission.EDIT };
	}

	/**
	 * Throws unless there is any permission that would allow one to retrieve a
	 * FileRef and manipulate the file referenced by the uri.
	 */
	public static final void hasAnyFileRefPermission(Context_ ctx, String uri) throws AuthenticationException {
		// Access is granted as soon as any one of READ, AUTHOR or EDIT passes. Only the first
		// failure is rethrown, and only when all of them fail.
		AuthenticationException failure = null;
		for (Permission perm : fileRefPermissions()) {
			try {
				ctx.getSecurityManager().checkFileX(uri, perm);
				return;
			} catch (AuthenticationException e) {
				if (failure == null) {
					failure = e;
				}
			}
		}

		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * @see #hasAnyFileRefPermission(Context_, String)
	 */
	public static final void hasAnyFileRefPermission(Context_ ctx, String uri, Set<FilePermission> specialPermissions)
			throws AuthenticationException {
		// An empty set means the permissions were not pre-computed, so the normal checks run. A
		// non-empty set skips all checks here.
		if (specialPermissions.isEmpty()) {
			// Not having any special file permissions is not sufficient to validate that normal
			// checks would also fail.  Have to test to make sure.
			hasAnyFileRefPermission(ctx, uri);
		}
		// else assume that the code that generated the special Permissions
		// would check for the permissions that forced the creation of the special
		// FilePermissions.
	}

	private final class RecreateDirectoryStructureCallback implements Consumer<File> {
		private final String baseSourceUri;
		private final String baseDestinationUri;

		private RecreateDirectoryStructureCallback(String baseSourceUri) {
			this.baseSourceUri = baseSourceUri;
			// Guarantees exactly one trailing slash. For example, both "a/b" and "a/b/" become
			// "a/b/".
			this.baseDestinationUri = StringUtils.removeEnd(getUri(), "/") + "/";
		}

		@Override
		public final void accept(File sourceFile) {
			try {
				if (sourceFile.isDirectory()) {
					createDirectory(sourceFile);
				} else {
					putFile(sourceFile);
				}
			} catch (Exception e) {
				// Consumer cannot throw checked exceptions. The wrapper is unwrapped again in
				// copyDirectoryStructure.
				throw new RecreateDirectoryStructureCallbackException(e);
			}
		}

		private final void createDirectory(File sourceDirectory) throws AuthenticationException, FileException {
			try (FileRef newDirectory = getDestination(sourceDirectory)) {
				newDirectory.mkdir();
			}
		}

		private final void putFile(File sourceFile) throws AuthenticationException, FileException {
			try (FileRef newFile = getDestination(sourceFile)) {
				newFile.put(sourceFile);
			}
		}

		private final FileRef getDestination(File file) throws AuthenticationException {
			// Rebases a source path under the destination. For example, with base "/src" and
			// destination "d/", "/src/x/y" becomes "d/x/y".
			String relativePath = StringUtils.removeStart(file.getPath(), baseSourceUri);
			String newUri = baseDestinationUri + StringUtils.removeStart(relativePath, "/");
			Context_ ctx = AbstractFileRefImpl.this.ctx;
			return ctx.getJournal().getFileRef(newUri, ctx);
		}
	}

	private boolean closed = false;

	public AbstractFileRefImpl(Context_ ctx, String uriSpec) {
		this.ctx = ctx;
		this.uriSpec = uriSpec;

		this.cleaner = JavaUtil.startMeterAndRegisterEndCleanupAction(this, Meter.sdkObjectFileRef);
	}

	@Override
	public final Context_ getContext() {
		return ctx;
	}

	@Override
	public final String getUri() {
		return this.uriSpec;
	}

	@Override
	public final FilePermissions getFilePermissions() {
		// The permissions are computed once and cached. expireFilePermissions forces a recompute,
		// for example after mkdir.
		if (this.filePermissions == null) {
			filePermissions = getInitFilePermissions();
		}
		return this.filePermissions;
	}

	/**
	 * Real permissions are read only when the caller may READ the file. Otherwise an empty
	 * permission set is returned.
	 */
	protected FilePermissions getInitFilePermissions() {
		// If we are competent to retrieve the underlying file we also should
		// retrieve its permissions instead of creating an empty FilePermission.
		if (this.ctx.getSecurityManager().checkFileQ(uriSpec, Permission.READ)) {
			return get().getPermissions();
		}

		return FilePermission.forSet(EnumSet.noneOf(FilePermission.class));
	}

	protected final void expireFilePermissions() {
		filePermissions = null;
	}

	// ------------------------------------------------------------------------

	/**
	 * @return null if the uri has no parent directory.
	 */
	public final String getParentUri() {
		// A trailing slash is dropped before searching, so a directory's parent is found. For
		// example, "a/b/" gives "a/", and "a" gives null.
		String ret = this.uriSpec;
		if (ret.endsWith("/")) {
			ret = ret.substring(0, ret.length() - 1);
		}

		int lastSlash = ret.lastIndexOf('/');
		if (lastSlash == -1) {
			return null;
		}
		return ret.substring(0, lastSlash + 1);
	}

	// ------------------------------------------------------------------------

	@Override
	public final boolean mkdirs() throws FileManipulationException {
		// Existing directories return false without touching parents.
		checkClosedWriteX();
		if (exists()) {
			return false;
		}

		// Parents are created first, recursively. The parent ref asks for CREATE_DIRECTORY, and
		// try-with-resources closes it.
		try (FileRefImpl parentRef = getParentFileRefImpl()) {
			parentRef.mkdirs();
		}

		if (mkdir()) {
			// The creation of the current directory could have affected its
			// permissions.
			expireFilePermissions();
			return true;
		}
		return false;
	}

	/**
	 * @return ref to the parent
	 */
	@Override
	public final FileRefImpl getParentFileRefImpl() {
		return AbstractFileRepository.getFileRefImpl(getParentUri(), ctx, EnumSet.of(FilePermission.CREATE_DIRECTORY));
	}

	// ------------------------------------------------------------------------
	// Complex Convenience methods.
	// ------------------------------------------------------------------------

	/**
	 * Copy the directory structure and files of ex:
	 *
	 * sourceDirectory/subdir/subdir arg2/
	 * sourceDirectory/subdir2/
	 *
	 * to
	 *
	 * currentRef/
	 * currentRef/subdir/
	 * currentRef/subdir/subdir arg2/
	 * currentRef/subdir2/
	 */
	protected final void copyDirectoryStructure(File sourceDirectory) throws FileManipulationException {
		// The destination root must exist before the children are recreated under it.
		mkdirs();

		try {
			FileUtil.safelyTraverseChildren(sourceDirectory, new RecreateDirectoryStructureCallback(sourceDirectory.getPath()));
		} catch (RecreateDirectoryStructureCallbackException e) {
			e.throwException();
		}
	}

	// ------------------------------------------------------------------------

	@Override
	public final void close() {
		// Close is idempotent. The meter cleanup and closeImpl run only once.
		if (!closed) {
			this.closed = true;
			this.cleaner.clean();
			closeImpl();
		}
	}

	protected abstract void closeImpl();

	/**
	 * Reads on a closed ref throw an unchecked exception. Writes throw FileManipulationException
	 * instead.
	 */
	protected final void checkClosedReadX() {
		if (closed) {
			throw new IllegalStateException("Closed");
		}
	}

	protected final void checkClosedWriteX() throws FileManipulationException {
		if (closed) {
			throw new FileManipulationException("Closed");
		}
	}
}
