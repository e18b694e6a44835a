package com.bralatix.sdk.token;

/**
 * Well-known {@link RenderOption render options} related to the rendering of
 * {@code {label}} tokens.
 */
@Deprecated
public enum StandardInlineLabelRenderingOption implements RenderOption
{

    /**
     * Indicates whether label permissions should be checked when rendering a
     * label reference.
     */
    CHECK_LABEL_PERMISSION,

    /**
     * Indicates that labels should be rendered fully-qualified.
     */
    FULLY_QUALIFY_LABELS

}
// end of StandardInlineLabelRenderingOption
