/*
 * Tests whether the current file is an image; when the lookup throws, the error is logged and the
 * test yields false instead of failing.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class File_Image extends com.bralatix.sdk.sdl.BooleanTag
{
	public final boolean isTrue(com.bralatix.sdk.sdl.Scope sdl_scope)
	{
		try
		{
			return sdl_scope.getCurrentFile().isImage();
		}
		catch(NullPointerException ex)
		{
			logMissingObjectWarning(sdl_scope, ex);
		}
		catch(RuntimeException ex)
		{
			logWarning(sdl_scope, ex, "Unexpected SDL tag evaluation error");
		}

		// Reached only when one of the catches ran, so a missing file or any runtime error reads
		// as false.
		return false;
	}
}
