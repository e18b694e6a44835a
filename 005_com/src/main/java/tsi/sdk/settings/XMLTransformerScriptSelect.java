package tsi.sdk.settings;

import com.bralatix.sdk.util.Transformer;

import java.io.File;

/**
 * A configured element setting for selecting an XML transformer.
 */
public final class XMLTransformerScriptSelect extends TransformerFileSelect
{
	/**
	 * Get the file for an element
	 * @param element
	 * The element to check
	 * @return
	 * The file or null if there is no file
	 */
	protected final File getElementFile(Transformer element)
	{
		String filePath = getElementFilePathProperty(element);
		if (filePath == null)
		{
			return null;
		} // not configured correctly
		// The configured path is resolved against a relative "lib" directory, so the result
		// depends on the process working directory.
		return new File(new File("lib"), filePath);
	} // getElementFile
} // class setting
