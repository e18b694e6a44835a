package core.traction.sdk.event;

import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.User_;

/**
 * Checks to see whether a user can see the file specified by its path.
 */
final class FilePermissionsCheck implements NotifyConfirmationCheck
{
	// =================================================================================
	// Fields
	// ================================================================================
	/** The type of event (the eventContext.event). Used for logging only. */
	private final String event;

	/** The file we check permissions for. */
	private final String filePath;

	// =================================================================================
	// Constructor
	// ================================================================================
	/**
	 * Constructor: creates a NotifyConfirmationCheck to check the given filePath.
	 *
	 * @param event logged if we have to explain why a listener will not fire.
	 * @param filePath the file we check permissions for.
	 */
	FilePermissionsCheck(String event, String filePath)
	{
		this.event = event;
		this.filePath = filePath;
	}

	// =================================================================================
	// Methods
	// ================================================================================
	@Override
	@SuppressWarnings("deprecation")
	public final boolean shouldFireForUser(User_ user)
	{
		// Failing the read permission check keeps the listener from firing for this user; the
		// event name is used only for the log line.
		if (!user.createSecurityManager().checkFileQ(filePath, Permission.READ))
		{
			// The check is there so the message arguments are not gathered when event debugging is
			// off.
			if (Debug.event.enabled())
			{
				Debug.event.println("Not firing listener for ", event, " as user ", user
						.getName(), " (", user.getId(), "): not allowed to read ",
						filePath);
			}
			return false;
		}
		return true;
	}
}
