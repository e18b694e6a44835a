/*
 * Pass-through tag under the name "sdl.import" that adds no behaviour of its own.
 */
package com.bralatix.sdk.sdl.tag.lang;

public final class ImportTag extends PassThroughTag {

    public ImportTag() {
        super("sdl.import");
    }
    
}
