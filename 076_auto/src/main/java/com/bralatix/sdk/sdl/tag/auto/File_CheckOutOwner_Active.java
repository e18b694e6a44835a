/*
 * Makes a BooleanTag condition that is true when the current file's check-out owner is active, and
 * false on any failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_CheckOutOwner_Active
	extends BooleanTag
{
	public final boolean isTrue(Scope scope)	{
		boolean	result	= false;

		try	{
			// If the file or its owner is null, this throws NullPointerException, which is logged,
			// and the result stays false.
			result	= scope.getCurrentFile().getCheckOutOwner().isActive();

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
