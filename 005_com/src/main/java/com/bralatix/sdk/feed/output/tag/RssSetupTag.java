/*
 * RSS setup tag; all its behaviour comes from the shared syndication base class.
 */
package com.bralatix.sdk.feed.output.tag;

public final class RssSetupTag extends AbstractXmlSyndicationFormatSetupTag {

}
