/*
 * Holds a file's contents along with the time it was stored and its last-modified time.
 */
package com.bralatix.sdk.sdl.tag;

class CachedFile
{
  protected long storetime;
  protected long lastmod;
  protected String contents;

  protected CachedFile(long storetime, long lastmod, String contents)
  {
    this.storetime = storetime;
    this.lastmod = lastmod;
    this.contents = contents;
  }
}
