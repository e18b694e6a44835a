package core.traction.sdk.util;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.util.Dimensions;

/**
 * Icon file for logo images kept in the logos directory.
 */
public final class LogoImageIconFile extends AbstractTrustedPathIconFile {

  /**
   * Creates new instance with the specified file name.
   * @param logoIconFileName file name (no path)
   */
  public static final LogoImageIconFile createInstance(
    final String logoIconFileName) {
    // A null preferred size is passed on, so the icon carries no size preference.
    return createInstance(logoIconFileName, null);
  }
  
  /**
   * Creates new instance with the specified file name.
   * @param logoIconFileName file name (no path)
   * @param preferredDimensions preferred dimensions of the icon; may be null
   */
  public static final LogoImageIconFile createInstance(
    final String logoIconFileName,
    final Dimensions<Integer> preferredDimensions) {
    return new LogoImageIconFile(logoIconFileName, preferredDimensions);
  }
  
  /**
   * Constructor
   * @param logoIconFileName file name (no path)
   * @param preferredDimensions preferred dimensions of the icon; may be null
   */
  private LogoImageIconFile(final String logoIconFileName, final Dimensions<Integer> preferredDimensions) {
    super(logoIconFileName, preferredDimensions);
  }

  /**
   * Images resolve only inside the logos directory, so a name can't point at files elsewhere
   * through this class.
   */
  @Override
  protected final String getTrustedDirectoryPath() {
    return LogoImageUtil.LOGOS_DIRECTORY_PATH;
  }

  /**
   * Returns a resource type for the IconUrl.
   */
  @Override
  public final Icon.ImageResourceType getImageResourceType() {
    // The LOGO type tells URL building which kind of image resource this is.
    return Icon.ImageResourceType.LOGO;
  }
}
