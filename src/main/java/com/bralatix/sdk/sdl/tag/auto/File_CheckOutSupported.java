/*
 * Tests whether the scope's current file supports checkout, answering the BooleanTag condition
 * from a single call on the file.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_CheckOutSupported extends BooleanTag
{

    public File_CheckOutSupported(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final boolean isTrue(Scope scope) 
    {
		// false is handed to the helper as its third argument.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentFile().isCheckOutSupported(), false);
    }
}
