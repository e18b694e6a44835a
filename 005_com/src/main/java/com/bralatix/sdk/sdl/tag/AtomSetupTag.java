package com.bralatix.sdk.sdl.tag;

/**
 * Adds no behaviour of its own.
 */
public final class AtomSetupTag extends AbstractXmlSyndicationFormatSetupTag
{
}
