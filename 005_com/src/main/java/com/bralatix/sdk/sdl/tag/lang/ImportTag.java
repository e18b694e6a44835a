package com.bralatix.sdk.sdl.tag.lang;

/**
 * The import tag. Passes its contained SDL through.
 *
 * <code>
 *  &lt;import&gt;
 *    ...
 *  &lt;/import&gt;
 * </code>
 */

public class ImportTag extends PassThroughTag
{
	@Override
	protected String emptyConfigurationName() {return "sdl.import";}
}
