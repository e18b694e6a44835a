package com.bralatix.sdk.sdl.tag;

/**
 * Older name for the "VariableGlobalSet" tag.
 */
public class GlobalTag extends VariableGlobalSet {
}
