/*
 * Abstract base for the journal.path tag that only hands the configuration to Tag and adds no
 * behaviour of its own.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Tag;

/**
 * journal.path tag.
 */
public abstract class JournalPath extends Tag {
  protected JournalPath(Configuration config) {
    super(config);
  }

}
