/*
 * Serves icon data from one file that subclasses supply through getFileOnDisk, which each method
 * calls again. A valid icon is an existing, readable regular file, and its mimetype and stream
 * come from utility helpers.
 */
package tsi.sdk.props;

import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.ImageUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractFileIconData
    implements IconData
{
  /**
   * Must not return null, because isValid and getFilename call methods on the result.
   */
  public abstract File getFileOnDisk();

  //
  // IconData implementation
  //
  
  public final boolean isValid()
  {
    File file = getFileOnDisk();
    
    // A SecurityException from these checks makes the file invalid instead of reaching the caller.
    try {
      if (file.exists() && file.isFile() && file.canRead())
      {
        return true;
      }
    } catch (SecurityException e) {}
    return false;
  }
  
  public final String getFilename()
  {
    return getFileOnDisk().getName();
  }
  
  public final String getMimetype()
  {
    // An unreadable file has no known mimetype.
    try {
      return ImageUtil.getMimetype(getFileOnDisk());
    } catch (IOException e) {
      return null;
    }
  }

  public final InputStream getInputStream() throws IOException
  {
    // Unlike getMimetype, a failure here reaches the caller as an IOException.
    return FileUtil.getBufferedInputStream(getFileOnDisk());
  }

}
