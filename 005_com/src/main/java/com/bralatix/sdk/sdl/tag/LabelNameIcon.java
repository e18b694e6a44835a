package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * If the current LabelName has an icon the body of this tag will be evaluated.
 * 
 *
 */
public class LabelNameIcon extends BooleanTag {
    public LabelNameIcon(Configuration config) {
        super(config);
    }


    /**
     * True only when a current LabelName exists and it has a non-null icon.
     */
    public boolean isTrue(Scope scope) {
        LabelName ln = LabelNameTag.getCurrentLabelName(scope);
        return (ln != null) && (ln.getIcon() != null);
    }   
}
