/*
 * Supplies the current label's icon, resolved for the current journal request, to the inherited
 * HTMLIconImage image-parameter building.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.sdl.Scope;

public final class HTMLLabelIconImage extends HTMLIconImage {
    public HTMLLabelIconImage(Configuration config) {
        super(config);
    }


    @Override
    protected final Icon getIcon(Scope scope) {
        Label label = scope.getCurrentLabel();
        // A missing label logs a warning and returns null, which getParameters passes on as a null
        // result.
        if (null == label) {
            logMissingObjectWarning(scope, Label.class);
            return null;
        }

        return label.getIcon(scope.getCurrentJournalRequest());
    }

}
