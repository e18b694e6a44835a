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

@SDL
public interface Icon {
    
    /**
     * Identifies various types of image resources used by the application.  Each resource type describes the
     * intended use of its image.
     * 
     * Each resource type is flagged to indicate whether or not it supports a content id.
     */
    @Beta
    enum ImageResourceType {
        
        /**
         * An image resource that exists as an attachment.
         */
        CONTENT(true),
        
        /**
         * An image representing an attachment or file in a list.
         */
        FILE_ICON(true),
        
        /**
         * An image that is part of a label.
         */
        LABEL_ICON(true),
        
        /**
         * An image that represents an action.
         */
        ACTION_ICON(true),
        
        /**
         * An image representing a company, program, or other entity in a list.
         */
        LOGO(true),
        
        /**
         * A human profile picture;  could be a colleague, customer, etc.
         */
        PROFILE_PICTURE(true),

        /**
         * An inlined data URL image.
         */
        DATA(false),
        
        /**
         * An image that has been retrieved from an external resource.
         */
        EXTERNAL_RETRIEVED(true),
        
        /**
         * An image that exists on an external resource.
         */
        EXTERNAL(false),
        
        /**
         * A thumbnail for an attachment.
         */
        CONTENT_THUMBNAIL(false),
        
        /**
         * Any other type of image resource.
         */
        OTHER(false);
        
        /**
         * Fixed per constant; true means the resource may carry a value from getContentId.
         */
        private final boolean supportsContentId;
        
        private ImageResourceType(boolean supportsContentId) {
            this.supportsContentId = supportsContentId;
        }
        
        /**
         * Indicates whether or not resources of this type support a content id.  See
         * {@link Icon#getContentId()}.
         */
        public final boolean supportsContentId() {
            return supportsContentId;
        }
        
    }
    
    /**
     * Retrieves an {@link Icon} from an attachment of the given entry or from a URL.
     * 
     * @param entry the entry the request is made for
     * @param attachmentId identifies the attachment to retrieve; if this is null or not a valid attachment id,
     *        then the {@code urlSpec} parameter is used instead
     * @param urlSpec a relative or absolute URL string identifying the image to retrieve; only used if
     *        {@code attachmentId} is not a valid attachment id
     * @return the icon if found; null if no icon is found, the attachment is not an image or it could not
     *         be loaded
     */
    @Beta
    static Icon getImageFromAttachmentOrUrl(Entry entry, TractionId attachmentId, String urlSpec) {
        // A null entry fails here at once; the context and journal request below are taken from it
        // and used on every path.
        Objects.requireNonNull(entry, "Entry");
        Context context = entry.getContext();
        CJournalRequest jrequest = entry.getJournalRequest();
        
        //
        // first, try to find the attachment if the TractionId is present (if it's not, skip this block and use
        // the url string instead)
        //
        if (attachmentId != null && attachmentId.isValid() && attachmentId.isAttachment()) {
            try {
                // use the entry if the id refers to a version of the same entry; ask the journal otherwise
                Attachment attachment;
                // An id naming a version of this same entry is resolved through the entry itself,
                // so its own attachments are found without a journal lookup.
                if (entry.getTractionId().isVersionOfSameEntry(context, attachmentId)) {
                    attachment = entry.getAttachment(attachmentId);
                } else {
                    attachment = context.getJournal().getAttachment(attachmentId, jrequest);
                }
                
                // A found attachment that is not an image yields null rather than falling through
                // to the URL, so a valid attachment id never reaches the urlSpec branch.
                return attachment != null && attachment.isImage()
                        ? attachment.getImage(jrequest)
                        : null;
            } catch (AuthenticationException | DocumentLoadFailedException failure) {
                Debug.logWarning(
                        Debug.sdk,
                        failure,
                        "Failed to load image from attachment " + attachmentId);
                return null;
            } catch (RuntimeException failure) {
                Debug.logError(failure, "Failed to load image from attachment " + attachmentId);
                return null;
            }
        }
        
        //
        // second, unless the url starts with '/', try to find a captured image associated with the given entry;
        // if there isn't a captured image, retrieve the icon through the journal
        //
        if (StringUtils.isNotBlank(urlSpec)) {
            // Only a URL that does not start with '/' is looked up as a captured attachment; the
            // isNotBlank check above makes charAt(0) safe.
            if (urlSpec.charAt(0) != '/') {
                try {
                    Attachment capturedAttachment = entry.getCapturedAttachment(urlSpec);
                    if (capturedAttachment != null) {
                        return capturedAttachment.isImage() ? capturedAttachment.getImage(jrequest) : null;
                    }
                } catch (AuthenticationException | DocumentLoadFailedException failure) {
                    Debug.logWarning(
                            Debug.sdk,
                            failure,
                            "Failed to load captured attachment image for URL " + urlSpec);
                }
            }
            
            return context.getJournal().getIcon(urlSpec, jrequest, true, true);
        }
        
        // Reached when the id is absent or unusable and urlSpec is null, empty or whitespace only.
        return null;
    }
    
    @SDL(ignore = true)
    boolean isValid();
    
    String getFilename();
    
    @SDL(ignore = true)
    Dimensions<Integer> getDimensions();
    
    /**
     * Both size accessors read getDimensions on every call and assume it is never null.
     */
    default int getWidth() {
        return getDimensions().getWidth();
    }
    
    default int getHeight() {
        return getDimensions().getHeight();
    }
    
    String getImageURL(TractionUrlGenerator urlgen);
    
    @SDL(ignore = true)
    String getContentId();
    
    String getDataUrl();
    
    default String getWidthHTML() {
        return ImageUtil.getImgWidthAttributeHtml(getWidth());
    }
    
    default String getHeightHTML() {
        return ImageUtil.getImgHeightAttributeHtml(getHeight());
    }
    
    /**
     * Returns an icon scaled to the given size.
     */
    @SDL(ignore = true)
    Icon getScaled(Dimensions<Integer> size);
    
    /**
     * Returns an icon with the given dimensions.
     */
    @SDL(ignore = true)
    Icon withDimensions(Dimensions<Integer> size);
    
    @SDL(ignore = true)
    IconFile getImageFileInfo();

    /**
     * Indicates the kind of resource this image is, to help determine the best means of working
     * with it.
     */
    @SDL(ignore = true)
    ImageResourceType getImageResourceType();
    
    @SDL(tag = "opengraphhtml", includePaths = "entry.thumbnail")
    default OpenGraphHtmlImageMetadata getOpenGraphHtmlMetadata(
            @SDL(argumentFormula = "attributes") GetProperty props) {
        return OpenGraphHtmlImageMetadata.getInstance(this, props);
    }
    
    /**
     * Returns the title of the image, if provided; {@code null} if not.
     */
    default String getTitle() {
        return null;
    }
    
    /**
     * Returns the alternative text of the image, if provided; {@code null} if not.
     */
    default String getAltText() {
        return null;
    }
}
