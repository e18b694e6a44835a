/*
 * Looks up icon configurations through the icon factory from ConfigurationManager, for folders,
 * WebDAV folders and attachments keyed by file extension, and returns the original, 12 variant,
 * thumbnail or style name. getStandardIconFile maps a server-relative image path to an IconFile:
 * it checks and URL-decodes the path, requires an image extension, strips the static resource
 * prefix, then picks logo, label icon, file icon or other static image handling by path prefix.
 * Paths it does not accept yield null. The factory is fetched on every call rather than kept in a
 * field.
 */
package core.traction.sdk.util;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.view.IncludeManager;

import core.traction.sdk.view.IncludeManager_;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;
import tsi.config.IconConfig;
import tsi.config.IconFactory;
import tsi.file.FileRequestHandlerBuilder;

public final class IconUtil
{
	private IconUtil()
	{

	}

	private static final IconFactory	iconFactory()
	{
		return ConfigurationManager.getIconFactory() ;
	}

	public static final IconConfig	getFolderIconConfig()
	{
		return iconFactory().getFolderIconConfig() ;
	}

	public static final IconConfig	getWebdavFolderIconConfig()
	{
		return iconFactory().getWebdavFolderIconConfig() ;
	}

	public static final IconConfig getAttachmentIconConfig(
		String	fileName )
	{
		// The extension is looked up with null as the default when the name has none.
		return iconFactory().getIconConfig( JavaFileUtil.getExtension( fileName, null ) ) ;
	}

	public static final IconFile getFolderIcon()
	{
		return iconFactory().getFolderIconConfig().getOriginal() ;
	}

	public static final IconFile getFolderIcon12()
	{
		return iconFactory().getFolderIconConfig().getIcon12() ;
	}

	public static final IconFile getFolderThumbnail()
	{
		return iconFactory().getFolderIconConfig().getThumbnail() ;
	}

	public static final String getFolderStyleName()
	{
		return getFolderIconConfig().getStyleName() ;
	}

	public static final IconFile getWebdavFolderIcon()
	{
		return getWebdavFolderIconConfig().getOriginal() ;
	}

	public static final IconFile getWebdavFolderIcon12()
	{
		return iconFactory().getWebdavFolderIconConfig().getIcon12() ;
	}

	public static final IconFile getWebdavFolderThumbnail()
	{
		return iconFactory().getWebdavFolderIconConfig().getThumbnail() ;
	}

	public static final String getWebdavFolderStyleName()
	{
		return getWebdavFolderIconConfig().getStyleName() ;
	}

	public static	IconFile	getAttachmentIcon(
		String		fileName )
	{
		return getAttachmentIconConfig( fileName ).getOriginal() ;
	}

	public static IconFile getAttachmentIcon12(
		String		fileName )
	{
		return getAttachmentIconConfig( fileName ).getIcon12() ;
	}

	public static final String	getAttachmentStyleName(
		String	fileName )
	{
		return getAttachmentIconConfig( fileName ).getStyleName() ;
	}

	public static final IconFile getAttachmentThumbnail(
		String	fileName )
	{
		return getAttachmentIconConfig( fileName ).getThumbnail() ;
	}

	public static final IconFile getStandardIconFile(
		String	url )
	{
		// Only absolute server paths are accepted; blank or relative input yields null.
		if ( StringUtils.isBlank( url ) || ( url.charAt( 0 ) != '/' ) ) {
			return null ;
		}

		int			len	= url.length() ;

		if ( len <= 1 || url.charAt( len - 1 ) == '/' ) {
			// '/' by itself or '/' at the end is not a file
			return null ;
		}

		// The path is checked both before and after URL decoding, because decoding can change
		// which characters the path contains.
		if ( FileRequestHandlerBuilder.isInvalidFilePath( url ) ) {
			return null ;
		}

		url = UrlUtil.getUrlDecoded( url ) ;

		if ( FileRequestHandlerBuilder.isInvalidFilePath( url ) ) {
			return null ;
		}

		{
			// The default is an empty string, so a name without an extension must pass the
			// image-extension check with "" to go on.
			final String			extension = JavaFileUtil.getExtension( url, "" ) ;

			if ( !ServerConfiguration.getInstance().getServer().isImageFileExtension( extension ) ) {
				return null ;
			}
		}

		{
			// Strip the version-dependent static resource prefix, if present
			url = StringUtils.removeStart(
							url,
							IncludeManager_.getVersionDependentStaticResourceServerRelativeUrlBase( IncludeManager.ResourceType.IMAGE ) ) ;
		}

		{
			// removeStart returns the same string when the prefix is absent, so inequality means
			// the path is a logo; for example "/share/tsi/logos/a.png" gives "a.png", while any
			// further '/' in the remainder yields null.
			final String	logoImageName = StringUtils.removeStart( url, "/share/tsi/logos/" ) ;
			if ( !Objects.equals( logoImageName, url ) ) {
				if ( logoImageName.indexOf( '/' ) != -1 ) {
					return null ;
				}
				return LogoImageIconFile.createInstance( logoImageName ) ;
			}
		}

		{
			// Same rule for label icons: only a bare file name directly under "/share/tsi/icons/"
			// is accepted.
			final String	labelIconImageName = StringUtils.removeStart( url, "/share/tsi/icons/" ) ;
			if ( !Objects.equals( labelIconImageName, url ) ) {
				if ( labelIconImageName.indexOf( '/' ) != -1 ) {
					return null ;
				}
				return LabelIconFile.createInstance( labelIconImageName ) ;
			}
		}

		//	First try standard file icons
		if ( StringUtils.startsWithAny( url, "/images/modern/fileicons/", "/images/doctype/" ) ) {
			// Checked before the broader "/images/" prefix, since "/images/doctype/x.png" also
			// starts with "/images/"; the leading '/' is dropped to form a relative path in
			// platform form.
			return iconFactory().getStaticImageIconFile( JavaFileUtil.platformSpecificPath( url.substring( 1 ) ), Icon.ImageResourceType.FILE_ICON ) ;
		}

		if ( StringUtils.startsWithAny( url, "/images/", "/html/" ) ) {
			return iconFactory().getStaticImageIconFile( JavaFileUtil.platformSpecificPath( url.substring( 1 ) ), Icon.ImageResourceType.OTHER ) ;
		}

		// Any other path, including one with an image extension, is not a standard icon.
		return null ;
	}
}
