package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.ImageUtil;
import com.bralatix.sdk.util.OpenGraphHtmlImageMetadata;
import com.bralatix.sdk.util.log.Debug;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/** Icon reference, including filename or URL, dimensions, 
 * and possibly data URL.
 */
@SDL
public interface Icon
{
   @Beta
   public enum ImageResourceType
   {
      /**
       * The flag tells whether a resource of this kind may be referenced by content id; data URLs,
       * external images that were not retrieved, thumbnails and other images may not.
       */
      CONTENT( true ),           // Content image reference
      FILE_ICON( true ),         // File or Folder
      LABEL_ICON( true ),        // Label name icons
      ACTION_ICON( true ),       // Action
      LOGO( true ),              // Logo
      PROFILE_PICTURE( true ),   // User
      DATA( false ),             // Icon with data URL
      EXTERNAL_RETRIEVED( true ), // External images retrieved from remote server
      EXTERNAL( false ),          // External images not retrieved from remote server
      CONTENT_THUMBNAIL( false ), // Entry or attachment thumbnail
      OTHER( false );             // Other
      
      private final boolean supportsContentId;
      
      private ImageResourceType( boolean supportsContentId ) {
         this.supportsContentId = supportsContentId;
      }
      
      public final boolean supportsContentId() {
         return supportsContentId;
      }
   }
   
   /** Get an icon from the specified {@code attachmentId} in the specified {@link Entry}, if it
    * is a valid attachment id.  Otherwise attempts to get an icon from the specified
    * {@code nurlspec} URL/URI specification, first as a captured attachment of the entry
    * (for URLs not starting with {@code '/'}), then from the journal.
    * <p>
    * The specified entry may be a copy, as when a comment is being flattened.
    * 
    * @param entry the entry.
    * @param attachmentId {@link TractionId} of the image attachment in or with this entry.
    * @param nurlspec the URL specification of the image.
    * @return an {@code Icon}, or null if not available.
    */
   @Beta
   public static Icon getImageFromAttachmentOrUrl( Entry entry, TractionId attachmentId, String nurlspec )
   {
      // entry is required, while attachmentId and nurlspec may both be null, in which case null is
      // returned.
      Objects.requireNonNull( entry, "Entry" );
      Context context = entry.getContext();
      CJournalRequest jrequest = entry.getJournalRequest();
      // Only a valid attachment id goes down this branch; once taken, a miss returns null without
      // falling back to nurlspec.
      if( attachmentId != null && attachmentId.isValid() && attachmentId.isAttachment() ) {
         try {
            Attachment attachment;
            // A version of the same entry can be read directly from the entry; any other id has to
            // be looked up in the journal.
            if( entry.getTractionId().isVersionOfSameEntry( context, attachmentId ) ) {
               attachment = entry.getAttachment( attachmentId );
            }
            else {
               // The provided Entry may be a copy (e.g. when a comment is being flattened).
               attachment = context.getJournal().getAttachment( attachmentId, jrequest );
            }
            // A non-image attachment is treated the same as one that is missing.
            if( attachment == null || !attachment.isImage() ) {
               // Unable to find image attachment matching attachmentId value.
               return null;
            }
            return attachment.getImage( jrequest );
         }
         catch( AuthenticationException | DocumentLoadFailedException e ) {
            Debug.logWarning( Debug.sdk, e, "Failed to load image from attachment " + attachmentId );
            return null;
         }
         catch( RuntimeException e ) {
            Debug.logError( e, "Failed to load image from attachment " + attachmentId );
            return null;
         }
      }
      // No valid attachmentId was specified
      if( StringUtils.isNotBlank( nurlspec ) ) {
         // Paths starting with '/' are local to the journal, so the captured-attachment lookup is
         // skipped for them.
         if( nurlspec.charAt( 0 ) != '/' ) {
            // Assume the URI is an external URI and attempt to find a matching attachment
            // image.
            try {
               Attachment cattachment = entry.getCapturedAttachment( nurlspec );
               if( cattachment != null ) {
                  // A captured attachment that is not an image returns null at once rather than
                  // falling back to the journal.
                  if( !cattachment.isImage() ) {
                     return null;
                  }
                  return cattachment.getImage( jrequest );
               }
            }
            catch( AuthenticationException | DocumentLoadFailedException e ) {
               Debug.logWarning( Debug.sdk, e, "Failed to load captured attachment image for URL " + nurlspec );
            }
         }
         // Fall back to the journal's icon lookup for the URL.
         return context.getJournal().getIcon( nurlspec, jrequest );
      }
      else {
         return null;
      }
   }
   
   @SDL( ignore=true )
   boolean isValid();
   
   String getFilename();
   
   @SDL( ignore=true )
   Dimensions<Integer> getDimensions();
   
   /**
    * Throws if getDimensions() returns null; implementations with no known size must still return
    * dimensions.
    */
   default int getWidth() {
      return getDimensions().getWidth();
   }
   
   default int getHeight() {
      return getDimensions().getHeight();
   }
      
   /** @see #getImageFileInfo()
    * @param urlgen
    * @return */
   String getImageURL( TractionUrlGenerator urlgen );
   
   /** Get image content id, if available. */
   @SDL( ignore=true )
   String getContentId();
   
   String getDataUrl();
   
   default String getWidthHTML() {
      return ImageUtil.getImgWidthAttributeHtml( getWidth() );
   }
   
   default String getHeightHTML() {
      return ImageUtil.getImgHeightAttributeHtml( getHeight() );
   }
   
   default String getTitle() {
      return null;
   }
   
   default String getAltText() {
      return null;
   }
   
   @SDL( ignore=true )
   Icon getScaled(Dimensions<Integer> boundingBoxedAsNecessaryToKeepWithinBox);
   
   /** Return a copy of this image with the specified dimensions.  <b>No scaling is done; this is only for
    * cases where the content is known to produce a similar image for the requested dimensions.</b> */
   @SDL( ignore=true )
   Icon withDimensions(Dimensions<Integer> dimensions);
   
   @SDL( ignore=true )
   IconFile getImageFileInfo();
   
   /** Get type of image resource identified by this instance. */
   @SDL( ignore=true )
   ImageResourceType getImageResourceType();
   
   @SDL( tag="opengraphhtml", includePaths="entry.thumbnail" )
   default OpenGraphHtmlImageMetadata getOpenGraphHtmlMetadata( @SDL( argumentFormula="attributes" ) GetProperty props )
   {
      return OpenGraphHtmlImageMetadata.getInstance( this, props );
   }
   
}
