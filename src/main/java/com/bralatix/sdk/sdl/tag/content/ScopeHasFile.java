package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ScopeHasCurrent;

/**
 * Tag for conditionals that check whether a File exists in the current Scope.
 * <p>
 * Calls to this class should look like this in Java code: {@code <scopeHasFile>
 * <hasFileTrueAction></hasFileTrueAction> </scopeHasFile> or this in .sdl code:
 * {@code <scopeHasGeneric type="file"> <true> <!-- The current scope has a File, so
 * do stuff here. --> </true> </scopeHasGeneric>}
 */
public final class ScopeHasFile extends ScopeHasCurrent<File> {

    /**
     * Constructor. Sets the configuration for this object.
     *
     * @param configuration The configuration this tag should use.
     */
    public ScopeHasFile(final Configuration configuration) {
        // The branching is done by ScopeHasCurrent; this class only supplies the current file.
        super(configuration);
    }

    /**
     * Get the current {@link File} from Scope.
     *
     * @param scope The {@link Scope} being evaluated.
     * @return {@link File} referenced by system variable in {@link Scope}
     *         or null, if there is none.
     */
    @Override
    protected final File getCurrent(final Scope scope) {
        // A null result is treated as "no file" and selects the false branch.
        return scope.getCurrentFile();
    }
}
