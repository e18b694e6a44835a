package com.bralatix.sdldoc.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.SimpleAbstractForeach;
import com.bralatix.sdldoc.doclet.SdlTagData;

import java.util.Set;

/**
 * <p>
 * Sets all of the related tag data of the current tag to be the
 * current Scope tags.
 */
public class SdlDocTagRelated extends SimpleAbstractForeach<SdlTagData> {
    /**
     * <p>
     * Fetches the current tag data's related.
     */
    @Override
    protected final Set<SdlTagData> getSource(Scope scope) {
        // Returned as is, without copying or sorting.
        return SdlTagData.getCurrent(scope).getRelated();
    }

    /**
     * <p>
     * Sets the related data as the current tag data.
     */
    @Override
    protected final void modifyScope(Scope scope, SdlTagData cur, int index) {
        // Each related tag replaces the current tag data while the body runs.
        SdlTagData.setCurrent(scope, cur);
    }

}
