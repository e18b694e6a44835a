/*
 * Abstract boolean scope tag base that adds no members of its own.
 */
package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public abstract class ConfigSkin extends BooleanScopeTag {

}
