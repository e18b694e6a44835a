/*
 * Supplies the user who has the current file checked out to the UserTag base, and returns null
 * when that cannot be determined.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

public final class File_CheckOutOwner
	extends UserTag
{
	protected final User getUser(Scope scope)	{
		// Stays null when there is no current file or the getter throws, so the caller receives no
		// user.
		User	result	= null;

		try	{
			result	= scope.getCurrentFile().getCheckOutOwner();

		}
		catch (NullPointerException ex)	{
			logMissingObjectWarning(scope,ex);
		}
		catch (RuntimeException ex)	{
			logWarning(scope,ex,"Unexpected SDL tag evaluation error");
		}

		return	result;
	}

}
