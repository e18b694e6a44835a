/*
 * Boolean scope tag that succeeds when the subclass yields a LabelName and stores it as the
 * scope's current LabelName; the static helpers give other code the same read and write of that
 * slot.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public abstract class AbstractLabelNameTag extends BooleanScopeTag {
    public static final void setCurrentLabelName(Scope scope, LabelName name) {
        scope.setCurrent(LabelName.class, name);
    }

    public static final LabelName getCurrentLabelName(Scope scope) {
        return scope.getCurrent(LabelName.class);
    }

    public AbstractLabelNameTag(Configuration config) {
        super(config);
    }

    protected abstract LabelName getLabelName(Scope scope);

    @Override
    public final boolean isTrue(Scope scope) {
        LabelName ln = getLabelName(scope);
        // Null returns false without touching the scope's current LabelName.
        if (ln == null) {
            return false;
        } else {
            setCurrentLabelName(scope, ln);
            return true;
        }
    }

}
