package com.bralatix.gwt.traction.client;

/**
 * Enum representing the single-character encoded {@link Permissions}.
 */
public enum Permission implements AbstractPermission {

	/**
	 * Access the blog and its styles.
	 */
	ACCESS('a')

	/**
	 * View content on the blog.
	 */
	,READ('r')

	/**
	 * Create trackbacks.
	 */
	,TRACKBACK('t')

	/**
	 * Create comments.
	 */
	,COMMENT('C')

	/**
	 * Create draft blog posts.
	 */
	,AUTHOR('w')
	/**
	 * Display Email address of author.
	 */
	,AUTHOR_EMAIL('e')

	/**
	 * Edit all content on the blog.
	 */
	,EDIT('c')

	/**
	 * Change categories or ratings of posts.
	 */
	,RECLASSIFY('R')

	/**
	 * Create, rename, and anonymize labels.
	 */
	,CREATELABEL('L')

	/**
	 * Delete content.
	 */
	,ERASE('X')

	/**
	 * Administer blog pages and metadata.
	 */
	,ADMINISTER('A')

	/**
	 * View shared content.
	 */
	,SHARE_READ('F')

	/**
	 * Modify shared content.
	 */
	,SHARE_WRITE('W')

	/**
	 * Change sharing of stuff.
	 */
	,SHARE_MODIFY('M')

	/**
	 * Upload or delete attachments.
	 */
	,ADD_ATTACHMENTS('d')

	/**
	 * Publish posts.
	 */
	,PUBLISH('b')

	,PUBLISH_OWN('B')

	/**
	 * Read drafts.
	 */
	,READ_DRAFTS('D')

	/**
	 * Change the locked status of any post.
	 */
	,LOCK('k')

	/**
	 * Edit locked posts.
	 */
	,EDIT_LOCKED('K')

	/**
	 * View post edit history.
	 */
	,READ_HISTORY('h')

	,READ_OWN('o')

	,EDIT_OWN('O')

	/**
	 * Delete own content.
	 */
	,ERASE_OWN('0')

	/**
	 * Log into blog.
	 */
	,LOGIN('l')

	/**
	 * Administer entire server.
	 */
	,SERVERADMIN('S')

	/**
	 * Modify blog stylesheet.
	 */
	,EDIT_STYLESHEET('U')

	,PUB_MODIFY('p')

	,SYS_MODIFY('s')

	,USER_SETUP('u')

	/**
	 * Change visibility of posts.
	 */
	,VISIBILITY('v')

	/**
	 * View detailed logs of incoming/outgoing comments and ping requests.
	 */
	,FEEDBACK_DETAILS('f')

	/**
	 * Administer outgoing mail.
	 */
	,EMAIL_OUT('E')

	/**
	 * Export all blog contents to a file.
	 */
	,EXPORT('P')

	,INVITE('I')

	;

	/**
	 * Each constant's code is unique and matches its case in fromChar; codes are case-sensitive,
	 * e.g. 'c' is EDIT and 'C' is COMMENT.
	 */
	public final char code;

	public static Permission fromChar(char c) {
		return fromChar(c, null);
	}

	/**
	 * Returns defaultValue for any unknown character; the one-argument form returns null. A new
	 * constant needs a case here as well as its code.
	 */
	public static Permission fromChar(char c, Permission defaultValue) {
		switch (c) {
		case 'a':
			return ACCESS;
		case 'r':
			return READ;
		case 't':
			return TRACKBACK;
		case 'C':
			return COMMENT;
		case 'w':
			return AUTHOR;
		case 'e':
			return AUTHOR_EMAIL;
		case 'c':
			return EDIT;
		case 'R':
			return RECLASSIFY;
		case 'L':
			return CREATELABEL;
		case 'X':
			return ERASE;
		case 'A':
			return ADMINISTER;
		case 'F':
			return SHARE_READ;
		case 'W':
			return SHARE_WRITE;
		case 'M':
			return SHARE_MODIFY;
		case 'd':
			return ADD_ATTACHMENTS;
		case 'b':
			return PUBLISH;
		case 'B':
			return PUBLISH_OWN;
		case 'D':
			return READ_DRAFTS;
		case 'k':
			return LOCK;
		case 'K':
			return EDIT_LOCKED;
		case 'h':
			return READ_HISTORY;
		case 'o':
			return READ_OWN;
		case 'O':
			return EDIT_OWN;
		case '0':
			return ERASE_OWN;
		case 'l':
			return LOGIN;
		case 'S':
			return SERVERADMIN;
		case 'U':
			return EDIT_STYLESHEET;
		case 'p':
			return PUB_MODIFY;
		case 's':
			return SYS_MODIFY;
		case 'u':
			return USER_SETUP;
		case 'v':
			return VISIBILITY;
		case 'f':
			return FEEDBACK_DETAILS;
		case 'E':
			return EMAIL_OUT;
		case 'P':
			return EXPORT;
		case 'I':
			return INVITE;
		default:
			return defaultValue;
		}
	}

	/**
	 * The encoding string is stored as given; it is not checked against known codes.
	 */
	public static final Permissions<Permission> createPermissions(
		String encoding)
	{
		return new Permissions<Permission>(encoding);
	}

	/**
	 * Creates a new permission.
	 * @param code the single character the permission is represented by in
	 * encoded strings.
	 */
	private Permission(char code) {
		this.code = code;
	}

	@Override
	public final char code() {
		return code;
	}

}
