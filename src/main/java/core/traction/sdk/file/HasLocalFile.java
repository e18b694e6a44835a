package core.traction.sdk.file;

import java.io.File;

/**
 * Indicates that the file has an actual local file where the data is physically stored
 * and that local file is available for access.
 */
public interface HasLocalFile
{
	public File getLocalFile();
}
