package com.bralatix.gwt.traction.client;

/**
 * Codes are case-sensitive: 'C' is COMMENT and 'c' is EDIT, and 'S' is SHARE and 's' is SCHEDULE.
 */
public enum ContextMenuTargetPermission implements AbstractPermission {
	COMMENT('C'),
	RECLASSIFY('R'),
	TASK('t'),
	SCHEDULE('s'),
	EDIT('c'),
	SHARE('S'),
	DESCRIBE('d');
	

	public final char code;
	
	/**
	 * Lookup a context menu target permission by its full code.
	 * @param c The single character code for which a permission is required. 
	 * @return The permission associated with the given code or <code>null</code> if
	 *         there is no permission associated with the given code.
	 * @see ContextMenuTargetPermission#fromChar(char, ContextMenuTargetPermission)
	 */
	public static ContextMenuTargetPermission fromChar(char c) {
		return fromChar(c, null);
	}

	/**
	 * Lookup a context menu target permission by its full code.
	 * @param c The single character code for which a permission is required.
	 * @param defaultValue The default value to use if the given code cannot be resolved.
	 * @return The permission associated with the given code or the given default value if
	 *         there is no permission associated with the given code.
	 */
	public static ContextMenuTargetPermission fromChar(char c, ContextMenuTargetPermission defaultValue) {
		// Must list the same codes as the constants; a code missing here decodes to defaultValue.
		switch(c) {
		case 'C':
			return COMMENT;
			
		case 't':
			return TASK;
			
		case 's':
			return SCHEDULE;
			
		case 'c':
			return EDIT;
			
		case 'R':
			return RECLASSIFY;
			
		case 'S':
			return SHARE;
			
		case 'd':
			return DESCRIBE;
			
		default:
			return defaultValue;
		}
	}
	
	public static final Permissions<ContextMenuTargetPermission> createPermissions(String encoding) {
		return new Permissions<ContextMenuTargetPermission>(encoding);
	}
	
	ContextMenuTargetPermission(char code) {
		this.code = code;
	}

	@Override
	public final char code() {
		return code;
	}
}
