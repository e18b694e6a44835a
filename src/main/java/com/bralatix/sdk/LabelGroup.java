/*
 * Describes a group of label names with an id, name and description; SDL tags it "labelgroup" and
 * marks the description ignored.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.sdl.SDL;

@SDL(
        tag="labelgroup"
)
public interface LabelGroup {
    public String getId();

    public String getName();

    @SDL(
            ignore = true
    )
    public String getDescription();

    public LabelNameSet getLabels();

}
