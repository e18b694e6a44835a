/*
 * Models the permissions held on one entry. Each capability is an abstract boolean check, and
 * hasPermission turns an EntryPermission value into the matching check, with false for null. The
 * nine character constants hold one single-letter code per permission, and NONE is a shared
 * instance that denies every permission and reports an empty encoding.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.admin.EntryPermission;
import com.bralatix.sdk.sdl.SDL;

@SDL
public interface EntryPermissions {
	/**
	 * Each letter pairs with the permission named in its comment; letters are case-sensitive, so
	 * 'C' (COMMENT) and 'c' (EDIT) are different codes.
	 */
	char C_READ_HISTORY        = 'h'; /* READ_HISTORY = h */
	char C_READ_DRAFTS         = 'D'; /* READ_DRAFTS = D */
	char C_EDIT                = 'c'; /* EDIT = c */
	char C_DELETE              = 'X'; /* DELETE = X */
	char C_PUBLISH             = 'b'; /* PUBLISH = b */
	char C_LOCK                = 'k'; /* LOCK = k */
	char C_COMMENT             = 'C'; /* COMMENT = C */
	char C_RECLASSIFY          = 'R'; /* RECLASSIFY = R */
	char C_CREATE_SHARE_FOLDER = 'W'; /* CREATE_SHARE_FOLDER = W */

	/**
	 * @return True if the given permission is granted; false for null.
	 */
	@SDL(ignore = true)
	default public boolean hasPermission(EntryPermission p) {
		// The explicit null case makes a null permission return false; without it, switching on
		// null would throw NullPointerException. DELETE is answered by canErase.
		return switch(p) {
		case null              -> false;
		case READ_HISTORY           /**/ -> canReadHistory();
		case READ_DRAFTS            /**/ -> canReadDrafts();
		case EDIT                   /**/ -> canEdit();
		case DELETE                 /**/ -> canErase();
		case PUBLISH                /**/ -> canPublish();
		case LOCK                   /**/ -> canLock();
		case COMMENT                /**/ -> canComment();
		case RECLASSIFY             /**/ -> canReclassify();
		case CREATE_SHARE_FOLDER    /**/ -> canCreateShareFolder();
		};
	}
	
	@SDL(ignore = true)
	String getEncoding();
	
	boolean canReadDrafts();
	boolean canReadHistory();
	boolean canEdit();
	boolean canErase();
	boolean canPublish();
	boolean canComment();
	boolean canReclassify();
	boolean canLock();
	boolean canCreateShareFolder();
	
	/**
	 * Grants no permissions.
	 */
	public static EntryPermissions NONE = new EntryPermissions() {
		/**
		 * @return an empty string.
		 */
		@Override
		final public String getEncoding() {
			return "";
		}
		
		@Override
		final public boolean canReadDrafts() {
			return false;
		}

		@Override
		final public boolean canReadHistory() {
			return false;
		}

		@Override
		final public boolean canEdit() {
			return false;
		}

		@Override
		final public boolean canErase() {
			return false;
		}

		@Override
		final public boolean canPublish() {
			return false;
		}

		@Override
		final public boolean canComment() {
			return false;
		}

		@Override
		final public boolean canReclassify() {
			return false;
		}

		@Override
		final public boolean canLock() {
			return false;
		}

		@Override
		final public boolean canCreateShareFolder() {
			return false;
		}

		// NONE overrides the default as well, so every input, null included, returns false without
		// going through the per-permission checks.
		@Override
		final public boolean hasPermission(EntryPermission p) {
			return false;
		}
	};
}
