/*
 * Atom setup tag that passes its configuration to the shared syndication-format setup base class
 * and adds nothing else.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

public final class AtomSetupTag extends AbstractXmlSyndicationFormatSetupTag
{
  public AtomSetupTag(Configuration config) {
    super(config);
  }

}
