package com.bralatix.sdldoc.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.SimpleAbstractForeach;
import com.bralatix.sdldoc.doclet.SdlTagData;

import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * Sets the value of the scope as the current example.
 */
public final class SdlDocTagExamples extends SimpleAbstractForeach<String> {

    /**
     * <p>
     * Fetch the current tag data's examples.
     */
    @Override
    protected final List<String> getSource(Scope scope) {
        // Null examples yield a null source rather than an empty list.
        String[] examples = SdlTagData.getCurrent(scope).getExamples();
        if (examples == null) {
            return null;
        }
        return Arrays.asList(examples);
    }

    /**
     * <p>
     * Sets the value of the scope as the current example.
     */
    @Override
    protected final void modifyScope(Scope scope, String example, int index) {
        // Overwrites the "example" variable on each pass; the last example stays set afterwards.
        scope.setVariable("example", example);
    }

}
