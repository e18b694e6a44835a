/*
 * Adds nothing to its parent setup tag beyond passing the configuration on.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

public final class RssSetupTag extends AbstractXmlSyndicationFormatSetupTag {
  public RssSetupTag(Configuration config) {
    super(config);
  }

}
