package com.bralatix.sdk.sdl.tag.content;

/**
 * Data about what's in a file that is being cached.
 */
class CachedFile {
	/**
	 * All times are in the units the cache uses; storetime and lastmod are compared against the
	 * source file to check freshness.
	 */
	protected long storetime;
	protected long lastmod;
	protected String contents;

	protected CachedFile(long storetime, long lastmod, String contents) {
		this.storetime = storetime;
		this.lastmod = lastmod;
		this.contents = contents;
	}

}
