/*
 * Resolves icon images for folders, WebDAV folders and attachments from the configured icon
 * factory, choosing attachment icons by file extension. Originals and thumbnails fall back to the
 * factory's default icon config when the chosen config has none. getStandardIconFile turns a
 * server-relative URL into an icon file in stages: path checks before and after URL decoding, an
 * image extension check, removal of the versioned resource prefix, and then dispatch by prefix to
 * a logo, a label icon or a static image, with null for anything else.
 */
package core.traction.sdk.util;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.view.IncludeManager;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.sdk.view.IncludeManager_;

import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.config.ConfigurationManager;
import tsi.config.IconConfig;
import tsi.config.IconFactory_;
import tsi.file.FileRequestHandlerBuilder;

/**
 * Holds only static helpers; the private constructor prevents instances.
 */
public final class IconUtil {
  private IconUtil() {
  }

  public static final IconConfig getFolderIconConfig() {
    return iconFactory().getFolderIconConfig();
  }

  public static final IconConfig getWebdavFolderIconConfig() {
    return iconFactory().getWebdavFolderIconConfig();
  }

  /**
   * Only the extension of the name picks the config, so "a.PDF" and "b.PDF" share an icon.
   */
  public static final IconConfig getAttachmentIconConfig(String fileName) {
    return iconFactory().getIconConfig(JavaFileUtil.getExtension(fileName));
  }

  public static final IconFile getFolderIcon() {
    return getOriginal(IconFactory_::getFolderIconConfig);
  }

  public static final IconFile getFolderIcon12() {
    return iconFactory().getFolderIconConfig().getIcon12();
  }

  public static final IconFile getFolderThumbnail() {
    return getThumbnail(IconFactory_::getFolderIconConfig);
  }

  public static final String getFolderStyleName() {
    return getFolderIconConfig().getStyleName();
  }

  public static final IconFile getWebdavFolderIcon() {
    return getOriginal(IconFactory_::getWebdavFolderIconConfig);
  }

  public static final IconFile getWebdavFolderIcon12() {
    return iconFactory().getWebdavFolderIconConfig().getIcon12();
  }

  public static final IconFile getWebdavFolderThumbnail() {
    return getThumbnail(IconFactory_::getWebdavFolderIconConfig);
  }

  public static final String getWebdavFolderStyleName() {
    return getWebdavFolderIconConfig().getStyleName();
  }

  public static IconFile getAttachmentIcon(String fileName) {
    return getOriginal(factory -> factory.getIconConfig(JavaFileUtil.getExtension(fileName)));
  }

  public static IconFile getAttachmentIcon12(String fileName) {
    return getAttachmentIconConfig(fileName).getIcon12();
  }

  public static final String getAttachmentStyleName(String fileName) {
    return getAttachmentIconConfig(fileName).getStyleName();
  }

  public static final IconFile getAttachmentThumbnail(String fileName) {
    return getThumbnail(factory -> factory.getIconConfig(JavaFileUtil.getExtension(fileName)));
  }

  /**
   * Attempts to retrieve a standard icon image file based on a shorthand, relative URL (e.g.,
   * <code>"/images/..."</code> or <code>"/html/..."</code>).
   *
   * @param url A case-sensitive, URL that provides a shorthand reference to an icon image file in
   * the local file system.
   *
   * @return An {@link IconFile} instance that corresponds to the image file referenced by
   * <code>url</code>, otherwise <code>null</code>
   */
  public static final IconFile getStandardIconFile(final String url) {
    // Only server-relative paths that start with '/' are considered.
    if (StringUtils.isBlank(url) || url.charAt(0) != '/') {
      return null;
    }

    final int len = url.length();
    // A lone "/" names no file.
    if (len <= 1) {
      return null;
    }

    String newUrl = url;

    // Directory references are not icon files
    if (newUrl.charAt(len - 1) == '/') {
      return null;
    }

    // Validate the file path before and after decoding it since the file system is accessed directly
    if (FileRequestHandlerBuilder.isInvalidFilePath(newUrl)) {
      return null;
    }
    // Decoding can turn escaped sequences such as "%2e%2e" into "..", which is why the path is
    // checked again afterwards; a null result means decoding failed.
    newUrl = UrlUtil.getUrlDecoded(newUrl);
    if (newUrl == null || FileRequestHandlerBuilder.isInvalidFilePath(newUrl)) {
      return null;
    }

    // A name without an extension is checked as "", and the server configuration decides whether
    // the extension belongs to an image.
    if (!ServerConfiguration.getInstance().getServer().isImageFileExtension(
        JavaFileUtil.getExtension(newUrl, ""))) {
      return null;
    }

    // Strip out any previously-added version info
    newUrl = Strings.CS.removeStart(
        newUrl,
        IncludeManager_.getVersionDependentStaticResourceServerRelativeUrlBase(IncludeManager.ResourceType.IMAGE));

    // Only names directly inside the logos folder are accepted; "/share/tsi/logos/a/b.png" leaves
    // "a/b.png", whose '/' makes the method return null.
    String logoImageName = Strings.CS.removeStart(newUrl, "/share/tsi/logos/");
    if (!Objects.equals(logoImageName, newUrl)) {
      if (logoImageName.indexOf('/') != -1) {
        return null;
      }
      return LogoImageIconFile.createInstance(logoImageName);
    }

    // Label icons follow the same rule: one name with no further path below the icons folder.
    String labelIconImageName = Strings.CS.removeStart(newUrl, "/share/tsi/icons/");
    if (!Objects.equals(labelIconImageName, newUrl)) {
      if (labelIconImageName.indexOf('/') != -1) {
        return null;
      }
      return LabelIconFile.createInstance(labelIconImageName);
    }

    // The file-icon prefixes lie under "/images/", so they must be tested first or they would be
    // typed OTHER; substring(1) drops the leading '/' to make the path relative.
    if (Strings.CS.startsWithAny(newUrl, "/images/modern/fileicons/", "/images/doctype/")) {
      return iconFactory().getStaticImageIconFile(
          JavaFileUtil.platformSpecificPath(newUrl.substring(1)),
          Icon.ImageResourceType.FILE_ICON);
    } else if (Strings.CS.startsWithAny(newUrl, "/images/", "/html/")) {
      return iconFactory().getStaticImageIconFile(
          JavaFileUtil.platformSpecificPath(newUrl.substring(1)),
          Icon.ImageResourceType.OTHER);
    }

    // Any other location, even a valid image path, yields no standard icon.
    return null;
  }

  private static final IconFactory_ iconFactory() {
    return ConfigurationManager.getIconFactory();
  }

  /**
   * The selector picks the config; its thumbnail is used unless null, in which case defaultIfNull
   * gets a method reference bound to the default config, whose receiver is looked up when the
   * reference is formed.
   */
  private static final IconFile getThumbnail(Function<IconFactory_, IconConfig> getThumbnail) {
    final IconFactory_ factory = iconFactory();
    return ObjectsUtil.defaultIfNull(
        getThumbnail.apply(factory).getThumbnail(),
        factory.getDefaultIconConfig()::getThumbnail);
  }

  /**
   * Works like getThumbnail, but for the original-size image.
   */
  private static final IconFile getOriginal(Function<IconFactory_, IconConfig> getOriginal) {
    final IconFactory_ factory = iconFactory();
    return ObjectsUtil.defaultIfNull(
        getOriginal.apply(factory).getOriginal(),
        factory.getDefaultIconConfig()::getOriginal);
  }
}
