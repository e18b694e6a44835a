package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;

import core.traction.sdk.util.SecurityExceptionUtil;

/**
 * The outcome of a check whether a single entry may be read by a user.
 */
public enum ReadEntryPermissionStatus
{
	/**
	 * Only the sign counts: any value above zero allows reading, and the size has no other use in
	 * these files.
	 */
	DENIED_XCP(-99),
	DENIED_DRAFT(-2),
	DENIED_ACCESS(-1),
	DENIED_READ(0),
	ALLOWED_READ(1), // user can read the entry's project
	ALLOWED_LABEL(2), // read[<LabelName>]
	/** The user can see the message as the result of a multiple-message
	 * tag-change operation: both a target entry and a non-system label
	 * of the operation are visible.
	 */
	ALLOWED_MRECAT(3),
	ALLOWED_READ_OWN(4), // user created entry and has READ_OWN
	ALLOWED_READ_DRAFTS(5),
	/**
	 * Positive, so it counts as allowed, but it comes only from the draft check made without
	 * project read.
	 */
	ALLOWED_SO_FAR(100);

	private final int value;

	private ReadEntryPermissionStatus(final int roughGrantSize)
	{
		/*
		 * Positive values mean that reading is allowed.
		 */
		this.value = roughGrantSize;
	}

	public boolean isAllowed()
	{
		if (value > 0)
			return true;
		return false;
	}

	/**
	 * Allowed statuses return at once. Among denials, a hidden draft gets its own exception type
	 * so callers can catch it apart from other denials.
	 */
	public final void enforce(final User user, final TractionId id) throws DraftNotVisibleException, AuthenticationException
	{
		if (isAllowed())
			return;

		switch (this) {
		case DENIED_XCP:
			throw SecurityExceptionUtil.customInvalidConditionException("There was an unexpected error.");
		case DENIED_DRAFT:
			throw new DraftNotVisibleException();
		case DENIED_ACCESS:
			throw SecurityExceptionUtil.projectAccessDeniedException(user);
		case DENIED_READ:
			throw SecurityExceptionUtil.entryAccessDeniedException(user, id);
		default:
			return;
		}
	}

	public final void enforceSecurityOnly(final User user, final TractionId id) throws AuthenticationException
	{
		if (isAllowed())
			return;

		switch (this) {
		case DENIED_XCP:
			throw SecurityExceptionUtil.customInvalidConditionException("There was an unexpected error.");
		case DENIED_DRAFT:
			// Unlike enforce, a hidden draft is raised as a MessageException carrying a localized
			// message.
			throw new MessageException(i18n.core("draft_not_visible_error"));
		case DENIED_ACCESS:
			throw SecurityExceptionUtil.projectAccessDeniedException(user);
		case DENIED_READ:
			throw SecurityExceptionUtil.entryAccessDeniedException(user, id);
		default:
			return;
		}
	}
}
