package tsi.config;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A really basic interface with the minimum that is needed to combine configuration
 * folders with plugin / theme root folders.
 *
 */
public interface PluginFolder
{
	/**
	 * The method getName returns the plugin name.
	 * @return String
	 */
	String getName();

	boolean isEnabled();

	File getRoot();

	default Path getPath()
	{
		final File root = getRoot();
		// A plugin without a root maps to the empty relative path.
		if(root == null)
			return Paths.get("");
		else
			return root.toPath();
	}

	default boolean matchesScope(final ConfigurationSearchScope scope, final ConfigurationFolder folder)
	{
		// By default every folder matches every scope.
		return true;
	}
}
