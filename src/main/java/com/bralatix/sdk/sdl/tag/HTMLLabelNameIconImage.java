package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.LabelNameTag;

/**
 * Get the `Icon` of the current `LabelName` (as determined by {@link LabelNameTag}).
 * 
 * @sdl.result an `<img>` tag for the icon of the current `LabelName`, if any
 * @sdl.parameter width maximum width of the image
 * @sdl.parameter height maximum height of the image
 * @sdl.parameter Any other HTML attribute (i.e. not one of the known ones above) will be passed
 *                through to the `<img>` tag.  If the subclass supports the
 *                `includeImageDialogAttributes` attribute (e.g. it has been set to a truthy value),
 *                some of the attributes from it will be set as defaults in the `<img>`
 *                itself and passed on to the `ImageDialog`.
 */
public final class HTMLLabelNameIconImage extends HTMLIconImage {
    public HTMLLabelNameIconImage(Configuration config) {
        super(config);
    }


    @Override
    protected final Icon getIcon(Scope scope) {
        // The current LabelName comes from LabelNameTag's lookup and not from a plain scope
        // getter, so it must be set the way LabelNameTag expects.
        final LabelName labelName = LabelNameTag.getCurrentLabelName(scope);
        if (null == labelName) {
            logMissingObjectWarning(scope, LabelName.class);
            return null;
        }

        return labelName.getIcon(scope.getCurrentJournalRequest());
    }

}
