/*
 * Date tag that supplies its parent with the current file's last-modified date through an
 * inherited helper, with null as the extra argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;

import java.util.Date;

public final class File_LastModified extends DateTag {

    /**
     * Constructor
     */
    public File_LastModified(Configuration configuration) {
        super(configuration);
    }

    /**
     * Returns the date, or null if none is available.
     */
    protected final Date getDate(Scope scope) {
        // Null matches the method's documented "none available" result; the getter is reached only
        // through the lambda given to the helper.
        return getObjectWithDefaultErrorHandling(
            scope,
            () -> scope.getCurrentFile().getLastModified(),
            null
        );
    }
}
