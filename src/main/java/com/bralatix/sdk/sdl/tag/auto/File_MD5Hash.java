/*
 * Tag whose eval gives the inherited writer helper a lambda returning the current file's MD5 hash.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_MD5Hash extends Tag {

    /**
     * Constructor
     */
    public File_MD5Hash(Configuration configuration) {
        super(configuration);
    }

    /**
     * Evaluates the tag.
     */
    public final void eval(Scope scope, PrintWriter out) {
        // The hash is whatever getMD5Hash returns; no hashing is done in this class.
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> scope.getCurrentFile().getMD5Hash()
        );
    }
}
