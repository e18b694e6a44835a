package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.util.Transformer;

import java.io.File;

/**
 * This class represents a file based object choice which is reads a single file based upon the value of the given
 * XML Transform script choice.
 *
 */
public final class XMLTransformerScriptSelect extends TransformerFileSelect
{

	
	/**
	 * Constructor for the configured setting.
	 * @param config {@link Configuration} instance.
	 */
	public XMLTransformerScriptSelect(Configuration config)
	{
		super(config);
	}
	
	/**
	 * Given a Transformer, get the file for its configured path relative to the "lib" directory.
	 * @param element {@link Transformer} element.
	 * @return {@link File} instance to the given transformer (or null if cannot be determined).
	 */
	@Override
	protected final File getElementFile(Transformer element)
	{
		String filePath = getElementFilePathProperty(element);
		// The path is resolved against a relative "lib" directory, so the result depends on the
		// process working directory; with no path configured it returns null.
		return (filePath == null) ? null : new File(new File("lib"), filePath);
	}
}
