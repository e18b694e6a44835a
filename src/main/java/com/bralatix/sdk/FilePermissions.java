package com.bralatix.sdk;

import com.bralatix.sdk.admin.FilePermission;

/**
 * Access permissions on an file for a certain context.
 */
public interface FilePermissions {

	/**
	 * Each permission is one character in the encoding string. Case matters: 'd' means describe
	 * and 'D' means create directory, and the same split applies to 'w'/'W', 'y'/'Y' and 'c'/'C'.
	 */
	public static final char C_CHECK_EXISTENCE = 'e';
	public static final char C_READ = 'r';

	public static final char C_SEARCH_DIRECTORY = 'q';
	public static final char C_PUT = 'p';

	/**
	 * Distinct from 'W', which is limited to sub-folders of the issued directory.
	 */
	public static final char C_CREATE_DIRECTORY = 'D';
	public static final char C_DIR_ADD_FILE = 'w';

	public static final char C_DIR_CREATE_SUBDIRECTORY = 'W';

	public static final char C_EDIT = 'c';
	public static final char C_DELETE = 'X';

	public static final char C_RENAME = 'n';
	public static final char C_MOVE = 'm';

	public static final char C_LOCK = 'k';
	public static final char C_UNLOCK = 'u';

	public static final char C_VERSION_CONTROL = 'V';
	public static final char C_CHECK_OUT = 'o';
	public static final char C_CHECK_IN = 'i';
	public static final char C_CANCEL_CHECKOUT = 'y';

	/**
	 * Forced lock removal ('Y') is separate from the ordinary unlock ('u').
	 */
	public static final char C_CANCEL_LOCK = 'Y';
	public static final char C_STEAL_LOCK = 'Z';

	public static final char C_COMMENT = 'C';
	public static final char C_RECLASSIFY = 'R';

	public static final char C_DESCRIBE = 'd';
	public static final char C_READ_HISTORY = 'h';

	/**
	 * Whether this user can create tasks tied to the underlying file
	 */
	public static final char C_TASK = 't';

	/**
	 * Whether this user can share the underlying file with others,
	 * of whether they can only interact with it personally.
	 * This only maks sense for Files directly under project share folders and entry share folders.
	 */
	public static final char C_SHARE = 'S';

	/**
	 * @return The permissions encoding string for this permission
	 */
	public String getEncoding();

	/**
	 * @return true if this identity can e(xistence -- stat -- a file)
	 */
	public boolean canCheckExistence();

	/**
	 * @return true if this identity can r(ead - cat - a file)
	 */
	public boolean canRead();

	/**
	 * @return true if this identity can read a folder contents.
	 */
	public boolean canSearchDirectory();

	/**
	 * @return true if this identity can p(ut - equivalent to webdav PUT)
	 */
	public boolean canPut();

	/**
	 * @return true if this identity can create folders on the filesystem
	 */
	public boolean canCreateDirectory();

	/**
	 * @return true if this identity can create sub-folders in the issued directory
	 */
	public boolean canCreateSubdirectory();

	/**
	 * @return true if this identity can w(rite directory - necesary for creating files in a folder)
	 */
	public boolean canAddFile();

	/**
	 * @return true if this identity can c(hange file contents)
	 */
	public boolean canEdit();

	/**
	 * @return true if this identity can n(ame the file) - eg. setting the name.
	 */
	public boolean canRename();

	/**
	 * @return true if this identity can m(ove the file - change parent folder)
	 */
	public boolean canMove();

	/**
	 * @return true if this identity can X (delete file)
	 */
	public boolean canDelete();

	/**
	 * @return true if this identity can k(ill/lock file - set a lock)
	 */
	public boolean canLock();

	/**
	 * @return true if this identity can u(nlock file - open permission on a file
	 *         pooled for locking)
	 */
	public boolean canUnlock();

	/**
	 * @return true if this identity can V (start version control)
	 */
	public boolean canVersionControl();

	/**
	 * @return true if this identity can o(pen file - check out a file)
	 */
	public boolean canCheckOut();

	/**
	 * @return true if this identity can i(n file - check in a file)
	 */
	public boolean canCheckIn();

	/**
	 * @return true if this identity can y (cancel file check out)
	 */
	public boolean canCancelCheckout();

	/**
	 * @return true if this identity can Y(force lock removal)
	 */
	public boolean canCancelLock();

	/**
	 * @return true if this identity can Z (force checkin)
	 */
	public boolean canStealLock();

	/**
	 * @return true if this identity can C (comment on file)
	 */
	public boolean canComment();

	/**
	 * @return true if this identity can R (catalog - change file collection for a
	 *         file)
	 */
	public boolean canReclassify();

	/**
	 * @return true if this identity can create tasks tied to the underlying file
	 */
	public boolean canTask();

	/**
	 * @return true if this identity can S (share)
	 */
	public boolean canShare();

	/**
	 * @return true if this identity can d (describe file - create an attached entry
	 *         or reattach if one already exists).
	 */
	public boolean canDescribe();

	/**
	 * @return true if this identity can h (read history of file)
	 */
	public boolean canReadHistory();

	/**
	 * Determines whether all of the permissions from another set
	 * are owned by this identity.
	 * @param other Gets other permissions
	 * @return true if other.getEncoding() is a substring of this.getEncoding().
	 * If a null value is passed in, true is always returned.
	 */
	public boolean hasAllOf(FilePermissions other);

	/**
	 * Generalized implementation of hasPermission method for implementations of this interface.
	 * @param permission permission to check
	 * @return true if this user has the specified permission to this file.
	 */
	default public boolean hasPermission(FilePermission permission) {
		// A null permission is never granted. Every other constant maps to its own can* method, so
		// a new FilePermission constant needs a case added here.
		return switch (permission) {
			case null -> false;
			case FilePermission.CHECK_EXISTENCE -> canCheckExistence();
			case FilePermission.READ -> canRead();
			case FilePermission.SEARCH_DIRECTORY -> canSearchDirectory();
			case FilePermission.PUT -> canPut();
			case FilePermission.CREATE_DIRECTORY -> canCreateDirectory();
			case FilePermission.DIR_ADD_FILE -> canAddFile();
			case FilePermission.DIR_CREATE_SUBDIRECTORY -> canCreateSubdirectory();
			case FilePermission.EDIT -> canEdit();
			case FilePermission.RENAME -> canRename();
			case FilePermission.MOVE -> canMove();
			case FilePermission.DELETE -> canDelete();
			case FilePermission.LOCK -> canLock();
			case FilePermission.UNLOCK -> canUnlock();
			case FilePermission.CANCEL_LOCK -> canCancelLock();
			case FilePermission.STEAL_LOCK -> canStealLock();
			case FilePermission.VERSION_CONTROL -> canVersionControl();
			case FilePermission.CHECK_OUT -> canCheckOut();
			case FilePermission.CHECK_IN -> canCheckIn();
			case FilePermission.CANCEL_CHECKOUT -> canCancelCheckout();
			case FilePermission.COMMENT -> canComment();
			case FilePermission.RECLASSIFY -> canReclassify();
			case FilePermission.TASK -> canTask();
			case FilePermission.SHARE -> canShare();
			case FilePermission.DESCRIBE -> canDescribe();
			case FilePermission.READ_HISTORY -> canReadHistory();
			default -> throw new MatchException(null, null);
		};
	}

}
