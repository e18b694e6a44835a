package com.bralatix.sdk.sdl.tag;

/**
 * Foreach tag for skins; adds nothing to {@link Foreach}.
 * 
 *
 */
public class ConfigSkins extends Foreach {

}
