package com.bralatix.sdldoc.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.SimpleAbstractForeach;
import com.bralatix.sdldoc.doclet.SdlTagData;

import java.util.Set;

/**
 * <p>
 * Sets all of the parents of the current tag to be the
 * current Scope tags.
 */
public class SdlDocTagParents extends SimpleAbstractForeach<SdlTagData> {
    /**
     * <p>
     * Fetches the current tag data's parents.
     */
    @Override
    protected final Set<SdlTagData> getSource(Scope scope) {
        // Returned as is, without copying or sorting.
        return SdlTagData.getCurrent(scope).getParents();
    }

    /**
     * <p>
     * Sets the parent data as the current tag data.
     */
    @Override
    protected final void modifyScope(Scope scope, SdlTagData cur, int index) {
        // Each parent replaces the current tag data while the body runs.
        SdlTagData.setCurrent(scope, cur);
    }

}
