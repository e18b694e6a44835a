/*
 * Atom form of the feed setup tag, with all behaviour inherited unchanged.
 */
package com.bralatix.sdk.feed.output.tag;

import com.bralatix.sdk.Configuration;

public final class AtomSetupTag extends AbstractXmlSyndicationFormatSetupTag {
  public AtomSetupTag( final Configuration config ) {
    super( config );
  }
}
