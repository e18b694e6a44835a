package tsi.sdk.sdl;

import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.IOUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.Date;

import tsi.sdk.sdl.compile.Tokenizer;

/**
 * Represents a source of SDL code. A source specifies not only the raw contents,
 * but also the plugin it came from, the template specification, and debugging
 * locators.
 */
public interface SdlSource {
	
	// -- meta ---
	
	/**
	 * Returns the plugin associated with this source if it came from a plugin. If
	 * it is not part of a plugin, returns null.
	 * 
	 * @return
	 */
	public Plugin getContainingPlugin();
	
	/**
	 * Returns the template specification associated with this source
	 * 
	 * @return
	 */
	public String getTemplateSpecification();

	/**
	 * Returns true if this SDL source exists.
	 * 
	 * @return
	 */
	public boolean exists();

	/**
	 * Returns the most recent time the contents have changed.
	 * 
	 * @return
	 */
	public Date lastModified();

	/**
	 * Returns true if this SDL source exists and was last modified after the
	 * given date.
	 * 
	 * @param since
	 * @return
	 */
	public default boolean isModifiedSince(Date since) {
		// A missing source is never reported as modified, whatever its reported date.
		if (exists() && lastModified().after(since)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a reader that can be used to read the contents of this SDL
	 * source. 
	 * 
	 * @return
	 * @throws IOException 
	 */
	public Reader getContents() throws IOException;

	/**
	 * Returns the contents of this SDL source as string.
	 * 
	 * @return
	 * @throws IOException 
	 */
	public default String getContentsAsString() throws IOException {
		// The reader from getContents is passed straight to IOUtil.readContent.
		return IOUtil.readContent(getContents());
	}

	// -- Locator and tagging methods ---

	/**
	 * Returns the source locator that points to this SDL source.
	 * 
	 * @return never null
	 */
	public Tokenizer.SourceLocator getLocator();

	/**
	 * Wraps the given tag in a plugin scope for the plugin associated with this
	 * source, if any. Returns the tag unchanged if there is no such plugin.
	 * 
	 * @param tag
	 * @return
	 */
	public default Tag wrapForPlugin(Tag tag) {
		if (tag == null) {
			return null;
		}

		Plugin plugin = getContainingPlugin();
		// Sources outside any plugin give the tag back unchanged. Otherwise it is scoped to that
		// plugin.
		if (plugin == null) {
			return tag;
		}

		return PluginScopeTag.createWrapper(plugin, tag);
	}

}
