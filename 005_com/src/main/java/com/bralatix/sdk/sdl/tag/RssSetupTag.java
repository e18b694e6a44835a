package com.bralatix.sdk.sdl.tag;

public final class RssSetupTag extends AbstractXmlSyndicationFormatSetupTag {
}
