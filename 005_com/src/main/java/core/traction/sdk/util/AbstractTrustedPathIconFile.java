package core.traction.sdk.util;

import com.bralatix.sdk.ForbiddenException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.util.AbstractSimpleIconFile;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.UrlUtil;

import core.traction.Engine;
import core.traction.sdk.view.IncludeManager_;

import java.io.File;

import tsi.util.ThreadLocalData_;

/**
   A fixed file as an icon comprised of a specific {@link Dimensions}
   with the ability to support any file name.  This is particularly
   useful for supplied data comprising site design, the location of
   which may be fixed (as with a "trusted path") but the file names
   of which may vary.
*/
public abstract class AbstractTrustedPathIconFile
   extends AbstractSimpleIconFile
{
   private final String fileName;

   /**
    * The directory is resolved through the engine config on each call, so the file follows the
    * current configuration.
    */
   protected static final File
      getFile( String trustedDirectoryPath, String fileName )
   {
      return new File( Engine.config.getFileOrHomeDirectoryRelativeFile( trustedDirectoryPath ),
                       fileName );
   }

   public AbstractTrustedPathIconFile( String fileName, Dimensions<Integer> preferredDimensions )
   {
      super( preferredDimensions );
      this.fileName = fileName;
   }

   @Override
   public final File getFileOnDisk()
   {
      return getFile( getTrustedDirectoryPath(), this.fileName );
   }

   @Override
   public final String getFilename()
   {
      return this.fileName;
   }

   protected abstract String getTrustedDirectoryPath();

   @Override
   public final String
      getURL( TractionUrlGenerator urlgen )
   {
      // Icons under a trusted path are always served by their direct URL.
      return getDirectURL( urlgen );
   }

   @Override
   public final String
      getDirectURL( TractionUrlGenerator urlgen )
   {
      return TractionUrlGenerator.fullyQualify( urlgen,
                                                IncludeManager_.getImageUrl( getFilename(),
                                                                             getTrustedDirectoryPath() ) );
   }

   @Override
   public final String
      getLocalURL()
   {
      // A missing request or context shows up as a NullPointerException and is treated the same as
      // local file URLs being disallowed.
      try
      {
         if( ThreadLocalData_.getRequest().ctx.canUseLocalFileUrls() )
         {
            return UrlUtil.getAbsoluteFileUrl( getFileOnDisk() );
         }
      }
      catch( NullPointerException e )
      {
         // fall through to the ForbiddenException...
      }
      // Reached both when local file URLs are not allowed and when no request context exists.
      throw new ForbiddenException();
   }
}
