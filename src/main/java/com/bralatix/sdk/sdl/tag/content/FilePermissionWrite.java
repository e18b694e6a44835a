/*
 * Checks the AUTHOR permission on the current file, so the char, name and require_file settings
 * read by the base class never apply.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.sdl.Scope;

public final class FilePermissionWrite extends FilePermissionTag {

	public FilePermissionWrite(Configuration config) {
		super(config);
	}

	@Override
	protected final Permission getPermission(Scope scope) {
		return Permission.AUTHOR;
	}

}
