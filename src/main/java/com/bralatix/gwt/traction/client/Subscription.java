package com.bralatix.gwt.traction.client;

/**
 * Global notifications subscription item.
 */
public class Subscription implements ViewContent {

	/**
	 * ***************************************************************
	 * *****************           FIELDS             ****************
	 * ***************************************************************
	 */
	
	/**
	 * The subscription type.
	 */
	public int type;
	
	/**
	 * The subscription target guid.
	 */
	public String guid;
	
	/**
	 * The subscription target subject or name.
	 */
	public String subject;
	
	/**
	 * The subscription target profile picture (for user targets).
	 */
	public String profile;
	
	/**
	 * The subscription flags.
	 */
	public int flags;
	
	/**
	 * The subscription summary text.
	 */
	public String summary;

	/**
	 * ***************************************************************
	 * *****************          CONSTANTS           ****************
	 * ***************************************************************
	 */
	
	/**
	 * Global subscription flag bit.
	 * Applies to projects, users.
	 * Notify on comments.
	 */
	public static final int COMMENTS = (1 << 0);
	
	/**
	 * Global subscription flag bit.
	 * Applies to projects, users.
	 * Notify on edits.
	 */
	public static final int EDITS = (1 << 1);
	
	/**
	 * Global subscription flag bit.
	 * Applies to projects, users.
	 * Notify on tagging.
	 */
	public static final int TAGS = (1 << 2);
	
	/**
	 * Global subscription flag bit.
	 * Applies to users.
	 * Notify on postings.
	 */
	public static final int POSTS = (1 << 3);
	
	/**
	 * Global subscription flag bit.
	 * Applies to entries.
	 * Notify on attachments.
	 */
	public static final int ATTACH = (1 << 4);
	
	/**
	 * Global subscription flag bit.
	 * Applies to list entries.
	 * Whether to notify for rules that affect list membership.
	 */
	public static final int RECURSE = (1 << 5);
	
	/**
	 * All subscription flag bits.
	 */
	public static final int ALL_FLAGS = COMMENTS | EDITS | TAGS | POSTS | ATTACH | RECURSE;

	/**
	 * Global subscription type.
	 * The ID is an entry GUID.
	 */
	public static final int TYPE_ENTRY = 1;
	
	/**
	 * Global subscription type.
	 * The subject is a user name, the ID is a user GUID.
	 */
	public static final int TYPE_USER = 2;
	
	/**
	 * Global subscription type.
	 * The subject is a project name, the ID is a project GUID.
	 */
	public static final int TYPE_PROJECT = 3;
	
	/**
	 * Global subscription type.
	 * The subject is an email subject, the ID is an email message ID.
	 * These subscriptions are listed on threads.
	 */
	public static final int TYPE_THREAD = 4;
	
	/**
	 * Global subscription type.
	 * These subscriptions are not listed in global notifications.
	 */
	public static final int TYPE_TAG = 5;
	
	/**
	 * Global subscription type.
	 * These subscriptions are not listed in global notifications.
	 */
	public static final int TYPE_ATTACH = 6;
	
	/**
	 * Global subscription type.
	 */
	public static final int TYPE_FILE = 7;
	
	
	/**
	 * Subscription flags for user subscriptions.
	 */
	public static final int USER_COMMENTS = (1 << 0),
	                        USER_EDITS = (1 << 1),
	                        USER_TAGS = (1 << 2),
	                        USER_POSTS = (1 << 3);
	
	/**
	 * Subscription flags for project subscriptions.
	 */
	public static final int PROJECT_COMMENTS = (1 << 0),
                            PROJECT_EDITS = (1 << 1),
                            PROJECT_TAGS = (1 << 2),
                            PROJECT_POSTS = (1 << 3);
	
	/**
	 * Subscription flags for email thread subscriptions.
	 */
	public static final int THREAD_COMMENTS = (1 << 0);
	
	/**
	 * Subscription flags for entry subscriptions.
	 */
	public static final int ENTRY_EDITS = (1 << 1),
                            ENTRY_TAGS = (1 << 2);
	
	/**
	 * No-arg constructor required for GWT serialization.
	 */
	public Subscription() {
		// no-op
	}
	
	/**
	 * Canonical constructor.
	 * @param type the subscription type (role).
	 * @param guid the item ID (required).
	 * @param subject the subscription subject or name (optional).
	 * @param profile the profile picture for user subscriptions (optional).
	 * @param flags the subscription flags.
	 * @param summary a brief text summary of the subscription (optional).
	 */
	public Subscription(int type, String guid, String subject, String profile, int flags, String summary)
	{
		// The type and flags are stored as given; nothing checks them against getFlagMask.
		this.type = type;
		this.guid = guid;
		this.subject = subject;
		this.profile = profile;
		this.flags = flags;
		this.summary = summary;
	}
	
	/**
	 * Produces a copy of the subscription.
	 * @return the copy.
	 */
	public Subscription copy()
	{
		// A shallow copy; the fields are immutable strings and ints, so the two objects share
		// nothing mutable.
		return new Subscription(type, guid, subject, profile, flags, summary);
	}
	
	/**
	 * Gets the type (role) of the subscription.
	 * <ul>
	 * <li>{@link #TYPE_USER} or {@link #TYPE_PROJECT} for flagged instrument subscriptions.
	 * <li>{@link #TYPE_THREAD} for thread subscriptions.
	 * <li>{@link #TYPE_ATTACH} for artifact subscriptions.
	 * <li>{@link #TYPE_TAG} for artifact subscriptions.
	 * </ul>
	 * @return the subscription type (role).
	 */
	public final int getType()
	{
		return type;
	}
	
	/**
	 * Convenience method, gets the id of the subscription object.
	 * The meaning depends on the subscription type:
	 * <ul>
	 * <li>An entry GUID for {@link #TYPE_ENTRY} subscriptions.
	 * <li>A user GUID for {@link #TYPE_USER} subscriptions.
	 * <li>A project Guid for {@link #TYPE_PROJECT} subscriptions.
	 * <li>An email Message ID for {@link #TYPE_THREAD} subscriptions.
	 * </ul>
	 * @return the subscription target id.
	 */
	public final String getGuid() {
		return guid;
	}
	
	/**
	 * Convenience method, gets the subject of the subscription object.
	 * The meaning depends on the subscription type:
	 * <ul>
	 * <li>An entry name for {@link #TYPE_ENTRY} subscriptions.
	 * <li>A user name for {@link #TYPE_USER} subscriptions.
	 * <li>A project name for {@link #TYPE_PROJECT} subscriptions.
	 * <li>An email Subject for {@link #TYPE_THREAD} subscriptions.
	 * </ul>
	 * @return the subscription subject.
	 */
	public final String getSubject() {
		return subject;
	}
	
	public final String getProfile() {
		return profile;
	}

	@Override
	public String toString()
	{
		// Debug form guid/type/subject/profile[flags], e.g. "g1/2/bob/null[3]".
		return guid + "/" + type + "/" + subject + "/" + profile + "[" + flags + "]";
	}
	
	/**
	 * Gets the subscription flag bitmask corresponding to the specified subscription
	 * type. If the type is not recognized, a bitmask corresponding
	 * to all flags is returned.
	 */
	public static final int getFlagMask(int subtype)
	{
		switch (subtype)
		{
			case TYPE_ENTRY:
				// Entry subscriptions omit bit 0, so comment notifications never apply to entries.
				return Subscription.ENTRY_EDITS |
				       Subscription.ENTRY_TAGS;
			case TYPE_USER:
				return Subscription.USER_COMMENTS |
				       Subscription.USER_EDITS |
				       Subscription.USER_TAGS |
				       Subscription.USER_POSTS;
			case TYPE_PROJECT:
				return Subscription.PROJECT_COMMENTS |
					   Subscription.PROJECT_EDITS | 
				       Subscription.PROJECT_TAGS |
				       Subscription.PROJECT_POSTS;
			case TYPE_THREAD:
				return Subscription.THREAD_COMMENTS;
			case TYPE_ATTACH:
				return Subscription.ATTACH;
			default:
				return ALL_FLAGS;
		}
	}
	
	/**
	 * Returns "UNKNOWN" for any value outside 1 to 7.
	 */
	public static final String getTypeName(int type)
	{
		switch(type)
		{
		case TYPE_ENTRY:		return "ENTRY";
		case TYPE_USER:			return "USER";
		case TYPE_PROJECT:		return "PROJECT";
		case TYPE_THREAD:		return "THREAD";
		case TYPE_TAG:			return "TAG";
		case TYPE_ATTACH:		return "ATTACH";
		case TYPE_FILE:			return "FILE";
		default:				return "UNKNOWN";
		}
	}
}
