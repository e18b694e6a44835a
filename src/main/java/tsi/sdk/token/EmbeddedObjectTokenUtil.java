/*
 * Resolves what an image or media token points at (an attachment, a file on this server addressed
 * by path, or an outside URL) into immutable target objects that renderers query for the URL,
 * file, content type, icon or dimensions, and error. Each public get*Target method passes the
 * token and a helper to one shared resolver. The helper decides which attachment id or URL to read
 * from the token and how to build each kind of result. The resolver picks the route and calls a
 * FileProvider whose lookup is deferred, so permission, load and bad-identifier failures are all
 * caught in one place. Those failures become invalid targets with a null URL rather than
 * exceptions.
 */
package tsi.sdk.token;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.SimpleIcon;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.EmbeddedObjectToken;
import com.bralatix.sdk.token.EmbeddedObjectToken.Target;
import com.bralatix.sdk.token.EmbeddedObjectToken.TargetReferenceType;
import com.bralatix.sdk.token.ImageToken;
import com.bralatix.sdk.token.ImageToken.ImageTarget;
import com.bralatix.sdk.token.MediaToken;
import com.bralatix.sdk.token.MediaToken.MediaTarget;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.ImageUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.AbstractFileInternal;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.admin.ServerAdmin;
import tsi.config.MimeTypeManager;
import tsi.file.ValidatedFileRequest;

/**
 * Provide some useful utility methods for getting target objects for EmbeddedObjectToken objects,
 * supporting supersets of the logic for rendering images and media as HTML (and other formats).
 *
 */
public final class EmbeddedObjectTokenUtil {

   /**
    * Holds the state shared by image and media targets. Validity depends only on whether a usable
    * URL was resolved, so every factory that leaves useUrl null yields an invalid target, whatever
    * the other fields hold.
    */
   private static abstract class TargetImpl implements EmbeddedObjectToken.Target {

      /**
       * Records the route by which the target was reached. It is kept even on invalid targets, so
       * callers can tell which route failed.
       */
      private final EmbeddedObjectToken.TargetReferenceType type;
      private final File file;
      /**
       * specifiedUrl is set only for URL targets, where it equals useUrl. File-based targets keep
       * it null and carry the file instead.
       */
      private final String specifiedUrl;
      private final String useUrl;
      private final String altText;
      private final String errorMessage;

      private TargetImpl(EmbeddedObjectToken.TargetReferenceType type, File file,
            String specifiedUrl, String useUrl, String altText, String errorMessage) {
         this.type = type;
         this.file = file;
         this.specifiedUrl = specifiedUrl;
         this.useUrl = useUrl;
         this.altText = altText;
         this.errorMessage = errorMessage;
      }

      @Override
      public final String toString() {
         StringBuilder ret = new StringBuilder(60);
         ret.append(getClass().getSimpleName()).append(':').append("{");
         ret.append(this.type).append(' ');
         if (this.isValid()) {
            switch (this.type) {
               case FILE:
               case ATTACHMENT:
                  ret.append(this.file);
                  break;
               default:
                  ret.append(this.specifiedUrl);
                  break;
            }
            ret.append(" (").append(this.useUrl).append(')');
         } else {
            ret.append("INVALID");
         }
         ret.append('}');
         return ret.toString();
      }

      @Override
      public final boolean isValid() {
         // A null useUrl is the sole marker of failure: invisible, unloaded and invalid targets
         // all leave it null.
         if (this.useUrl == null) {
            return false;
         }
         return true;
      }

      @Override
      public final EmbeddedObjectToken.TargetReferenceType getType() {
         return this.type;
      }

      @Override
      public final TractionId getAttachmentId() {
         // Only targets whose file is an Attachment report an id. A FILE-route target reports one
         // only if the path lookup returned an Attachment, and invalid targets always report null
         // because their file is null.
         if (this.file instanceof Attachment) {
            return this.file.getTractionId();
         }
         return null;
      }

      @Override
      public final File getFile() {
         return this.file;
      }

      @Override
      public final String getSpecifiedUrl() {
         return this.specifiedUrl;
      }

      @Override
      public final String getUrl() {
         return this.useUrl;
      }

      @Override
      public final String getContentType() {
         // The file's own content type is preferred. URL targets fall back to MimeTypeManager
         // applied to the specified URL, and invalid targets report null.
         if (!isValid()) {
            return null;
         }
         if (this.file != null) {
            return this.file.getContentType();
         } else {
            return MimeTypeManager.getMimeType(this.specifiedUrl);
         }
      }

      @Override
      public final String getDescriptionText() {
         return this.altText;
      }

      @Override
      public final String getErrorMessage() {
         return this.errorMessage;
      }

   }

   private static final class ImageTargetImpl extends TargetImpl implements ImageToken.ImageTarget {

      /**
       * Holds the sized image behind the include URL for file targets and a SimpleIcon for URL
       * targets. Invisible files get NO_ICON_FOR_CONTENT_URL, and the other invalid cases hold
       * null.
       */
      private final Icon icon;

      public static final ImageToken.ImageTarget getInstanceForFile(
            EmbeddedObjectToken.TargetReferenceType evidence, File file, String includeUrl,
            String altText, Icon icon) {
         // The include URL becomes useUrl, which makes the target valid, while specifiedUrl stays
         // null.
         return new ImageTargetImpl(evidence, file, null, includeUrl, altText, null, icon);
      }

      public static final ImageToken.ImageTarget getInstanceForSpecificUrl(String specificUrl,
            String altText, Icon icon) {
         return new ImageTargetImpl(EmbeddedObjectToken.TargetReferenceType.URL, null, specificUrl,
               specificUrl, altText, null, icon);
      }

      public static final ImageToken.ImageTarget getInstanceForInvisibleFile(
            EmbeddedObjectToken.TargetReferenceType evidence, String altText) {
         // No URL is set, so the target is invalid, with no error message and a placeholder icon
         // in place of the image.
         return new ImageTargetImpl(evidence, null, null, null, altText, null,
               Journal.NO_ICON_FOR_CONTENT_URL);
      }

      public static final ImageToken.ImageTarget getInstanceForUnloadedFile(
            EmbeddedObjectToken.TargetReferenceType evidence, String altText, Exception e) {
         // This and the invalid-target factory below build identical targets, with the exception's
         // message as the error text and no icon. Only the failure route that calls them differs.
         return new ImageTargetImpl(evidence, null, null, null, altText, e.getMessage(), null);
      }

      public static final ImageToken.ImageTarget getInstanceForInvalidTargetFile(
            EmbeddedObjectToken.TargetReferenceType evidence, String altText, Exception e) {
         return new ImageTargetImpl(evidence, null, null, null, altText, e.getMessage(), null);
      }

      public static final ImageToken.ImageTarget getInstanceForInvalidUrl(String altText) {
         // Unlike the media equivalent, an invalid image URL carries no error message, only the
         // alt text.
         return new ImageTargetImpl(EmbeddedObjectToken.TargetReferenceType.URL, null, null, null,
               altText, null, null);
      }

      private ImageTargetImpl(EmbeddedObjectToken.TargetReferenceType type, File file,
            String specifiedUrl, String useUrl, String altText, String errImGetter, Icon icon) {
         super(type, file, specifiedUrl, useUrl, altText, errImGetter);
         this.icon = icon;
      }

      @Override
      public final Icon getIcon() {
         return this.icon;
      }

   }

   private static final class MediaTargetImpl extends TargetImpl
         implements MediaToken.MediaTarget {

      /**
       * Dimensions come from getDimensions, possibly scaled, and are attached to every media
       * target, including invalid ones.
       */
      private final Dimensions<Integer> dimensions;

      public static final MediaToken.MediaTarget getInstanceForFile(
            EmbeddedObjectToken.TargetReferenceType evidence, File file, String includeUrl,
            Dimensions<Integer> dimensions) {
         return new MediaTargetImpl(evidence, file, null, includeUrl, null, dimensions);
      }

      public static final MediaToken.MediaTarget getInstanceForSpecificUrl(String specificUrl,
            Dimensions<Integer> dimensions) {
         return new MediaTargetImpl(EmbeddedObjectToken.TargetReferenceType.URL, null, specificUrl,
               specificUrl, null, dimensions);
      }

      public static final MediaToken.MediaTarget getInstanceForInvisibleFile(
            EmbeddedObjectToken.TargetReferenceType evidence, Dimensions<Integer> dimensions) {
         return new MediaTargetImpl(evidence, null, null, null, null, dimensions);
      }

      public static final MediaToken.MediaTarget getInstanceForInvalidUrl(
            Dimensions<Integer> dimensions) {
         // Invalid media URLs get the fixed error text "invalid URL", which also covers non-http
         // URLs rejected by the helper.
         return new MediaTargetImpl(EmbeddedObjectToken.TargetReferenceType.URL, null, null, null,
               "invalid URL", dimensions);
      }

      public static final MediaToken.MediaTarget getInstanceForUnloadedFile(
            EmbeddedObjectToken.TargetReferenceType evidence, Dimensions<Integer> dimensions,
            Exception e) {
         return new MediaTargetImpl(evidence, null, null, null,
               e.getMessage(), dimensions);
      }

      public static final MediaToken.MediaTarget getInstanceForInvalidFile(
            EmbeddedObjectToken.TargetReferenceType evidence, Dimensions<Integer> dimensions,
            Exception e) {
         return new MediaTargetImpl(evidence, null, null, null,
               e.getMessage(), dimensions);
      }

      private MediaTargetImpl(EmbeddedObjectToken.TargetReferenceType evidence, File file,
            String specifiedUrl, String useUrl, String errImGetter, Dimensions<Integer> dimensions) {
         // Media targets never carry description text, so getDescriptionText always returns null
         // for them.
         super(evidence, file, specifiedUrl, useUrl, null, errImGetter);
         this.dimensions = dimensions;
      }

      @Override
      public final Dimensions<Integer> getDimensions() {
         return this.dimensions;
      }

   }

   /**
    * Defers the lookup so that it runs inside the try block of the resolving getTarget. The
    * providers' toString identifies the source in the warnings logged there.
    */
   @FunctionalInterface
   private static interface FileProvider<F extends File> {
      public F get() throws AuthenticationException, DocumentLoadFailedException;
   }

   /**
    * Abstracts which token fields are read and which target type is built, letting one resolver
    * serve images, media and media previews.
    */
   private static interface TargetHelper<E extends EmbeddedObjectToken, T extends Target> {

      public TractionId getAttachmentId(E noken);

      public String getSpecifiedURL(E token);

      public T getTargetForInvalidUrl(TokenContext tc, E token);

      public T getInstanceForInvisibleFile(TokenContext tc, E token,
            EmbeddedObjectToken.TargetReferenceType evidence);

      public T getInstanceForFile(TokenContext tc, E token, File file,
            EmbeddedObjectToken.TargetReferenceType evidence);

      public T getTargetForSpecifiedURL(TokenContext tc, E token, String url);

      public T getInstanceForUnloadedFile(TokenContext tc, E token,
            EmbeddedObjectToken.TargetReferenceType type, DocumentLoadFailedException e);

      public T getInstanceForInvalidTargetFile(TokenContext tc, E token,
            EmbeddedObjectToken.TargetReferenceType type, IllegalArgumentException e);


   }

   private static final TargetHelper<ImageToken, ImageTarget> IMAGE_HELPER =
         new TargetHelper<ImageToken, ImageTarget>() {

            @Override
            public final TractionId getAttachmentId(ImageToken token) {
               return token.getAttachment();
            }

            @Override
            public final String getSpecifiedURL(ImageToken token) {
               return token.getSpecifiedURL();
            }

            @Override
            public final ImageTarget getTargetForInvalidUrl(TokenContext tc, ImageToken token) {
               return ImageTargetImpl.getInstanceForInvalidUrl(token.getAlt());
            }

            @Override
            public final ImageTarget getInstanceForInvisibleFile(TokenContext tc, ImageToken token,
                  EmbeddedObjectToken.TargetReferenceType evidence) {
               return ImageTargetImpl.getInstanceForInvisibleFile(evidence, token.getAlt());
            }

            @Override
            public final ImageTarget getInstanceForFile(TokenContext tc, ImageToken token,
                  File file, EmbeddedObjectToken.TargetReferenceType evidence) {
               final CJournalRequest jrequestForMax;
               // The journal request that supplies maximum dimensions is used only when
               // auto-scaling applies; otherwise null is passed to the image lookup.
               if (useRequestedMaximumDimensions(token)) {
                  jrequestForMax = tc.getJournalRequest();
               } else {
                  jrequestForMax = null;
               }
               final Icon icon;
               // Internal files can produce the sized image, possibly without loading it. Any
               // other File gets its image first, with the token's dimensions applied afterwards.
               if (file instanceof AbstractFileInternal) {
                  icon = ((AbstractFileInternal) file).getImageWithoutLoadingIfPossible(
                        jrequestForMax, token.getDimensions());
               } else {
                  icon = file.getImage(jrequestForMax).withDimensions(token.getDimensions());
               }
               // The include manager turns the chosen icon into the URL emitted for the image.
               // That URL becomes useUrl and so makes the target valid.
               final String includeUrl =
                     tc.getContext().getIncludeManager().getIncludeUrl(icon, tc.getUrlGenerator());
               return ImageTargetImpl.getInstanceForFile(evidence, file, includeUrl,
                     token.getAlt(), icon);
            }

            @Override
            public final ImageTarget getTargetForSpecifiedURL(TokenContext tc, ImageToken token,
                  String url) {
               // Any non-blank URL that is not server-relative is accepted for images, with an
               // icon that the SDK factory derives from the URL.
               return ImageTargetImpl.getInstanceForSpecificUrl(url, token.getAlt(),
                     new SimpleIcon(tc.getContext().getSdkFactory().getIconFileForUrl(url)));
            }

            @Override
            public final ImageTarget getInstanceForUnloadedFile(TokenContext tc, ImageToken token,
                  TargetReferenceType type, DocumentLoadFailedException e) {
               return ImageTargetImpl.getInstanceForUnloadedFile(type, token.getAlt(), e);
            }

            @Override
            public final ImageTarget getInstanceForInvalidTargetFile(TokenContext tc,
                  ImageToken token, TargetReferenceType type, IllegalArgumentException e) {
               return ImageTargetImpl.getInstanceForInvalidTargetFile(type, token.getAlt(), e);
            }

         };

   /**
    * Builds every media target with getDimensions, so scaling applies on all routes. Subclasses
    * only choose which attachment id and URL to read from the token.
    */
   private static abstract class MediaTargetHelper
         implements TargetHelper<MediaToken, MediaTarget> {

      @Override
      public final MediaTarget getTargetForInvalidUrl(TokenContext tc, MediaToken token) {
         return MediaTargetImpl.getInstanceForInvalidUrl(getDimensions(tc, token));
      }

      @Override
      public final MediaTarget getInstanceForInvisibleFile(TokenContext tc, MediaToken token,
            TargetReferenceType evidence) {
         return MediaTargetImpl.getInstanceForInvisibleFile(evidence, getDimensions(tc, token));
      }

      @Override
      public final MediaTarget getInstanceForFile(TokenContext tc, MediaToken token, File file,
            EmbeddedObjectToken.TargetReferenceType evidence) {
         // The file's embedding URL, built with the context's URL generator, becomes useUrl.
         return MediaTargetImpl.getInstanceForFile(evidence, file,
               file.getEmbeddingURL(tc.getUrlGenerator()), getDimensions(tc, token));
      }

      @Override
      public final MediaTarget getTargetForSpecifiedURL(TokenContext tc, MediaToken token,
            String url) {
         final Dimensions<Integer> dimensions = getDimensions(tc, token);
         // Only URLs that UrlUtil.isHttpUrl accepts are embedded as-is; anything else becomes an
         // invalid target.
         if (UrlUtil.isHttpUrl(url)) {
            return MediaTargetImpl.getInstanceForSpecificUrl(url, dimensions);
         } else {
            return MediaTargetImpl.getInstanceForInvalidUrl(dimensions);
         }
      }

      @Override
      public final MediaTarget getInstanceForUnloadedFile(TokenContext tc, MediaToken token,
            TargetReferenceType type, DocumentLoadFailedException e) {
         return MediaTargetImpl.getInstanceForUnloadedFile(type, getDimensions(tc, token), e);
      }

      @Override
      public final MediaTarget getInstanceForInvalidTargetFile(TokenContext tc, MediaToken token,
            TargetReferenceType type, IllegalArgumentException e) {
         return MediaTargetImpl.getInstanceForInvalidFile(type, getDimensions(tc, token), e);
      }

   }

   private static final MediaTargetHelper MEDIA_MAIN_HELPER = new MediaTargetHelper() {

      @Override
      public final TractionId getAttachmentId(MediaToken token) {
         return token.getAttachment();
      }

      @Override
      public final String getSpecifiedURL(MediaToken token) {
         return token.getSpecifiedURL();
      }

   };

   private static final MediaTargetHelper MEDIA_PREVIEW_HELPER = new MediaTargetHelper() {

      @Override
      public final TractionId getAttachmentId(MediaToken token) {
         // The preview helper reads the preview attachment and preview URL, so a preview resolves
         // independently of the main media target.
         return token.getPreviewAttachment();
      }

      @Override
      public final String getSpecifiedURL(MediaToken token) {
         return token.getSpecifiedPreviewURL();
      }

   };

   /**
    * For a given MediaToken provided by some token context, resolve the target based on the
    * capabilities of the target context and the available resources. The "getTarget" methods are to
    * ensure that the results are consistent across all target contexts by sharing the logic for
    * resolving targets from tokens.
    * <p>
    * The result will not be stored anywhere by this call. If you intend to acquire the same target
    * or target attributes in other code in the request (or in nested calls in this method), then
    * the same MediaTarget object should be used if available.
    *
    * @return a MediaTarget that represents the linked object, or an invalid MediaTarget
   **/
   public static final MediaToken.MediaTarget getMediaTarget(TokenContext tokenContext,
         MediaToken token) {
      return getTarget(tokenContext, token, MEDIA_MAIN_HELPER);
   }

   /**
    * Resolves the preview in the same order and with the same dimensions as getMediaTarget, but
    * from the token's preview fields.
    */
   public static final MediaToken.MediaTarget getMediaPreviewTarget(TokenContext tokenContext,
         MediaToken token) {
      return getTarget(tokenContext, token, MEDIA_PREVIEW_HELPER);
   }

   public static final ImageToken.ImageTarget getImageTarget(TokenContext tokenContext,
         ImageToken token) {
      return getTarget(tokenContext, token, IMAGE_HELPER);
   }

   /**
    * The attachment lookup in getAttachment is deferred until get is called by the resolver, which
    * catches its failures.
    */
   private static final FileProvider<Attachment> getAttachmentProvider(TokenContext tc,
         TractionId attachmentId) {
      return new FileProvider<Attachment>() {

         @Override
         public final String toString() {
            return "AttachmentProvider:{" + attachmentId + "}";
         }

         @Override
         public final Attachment get() throws AuthenticationException, DocumentLoadFailedException {
            return getAttachment(tc, attachmentId);
         }

      };
   }

   /**
    * The path lookup in getFile is deferred in the same way.
    */
   private static final FileProvider<File> getFileProvider(TokenContext tc, String url) {
      return new FileProvider<File>() {

         @Override
         public final String toString() {
            return "FileProvider:{" + url + "}";
         }

         @Override
         public final File get() throws AuthenticationException, DocumentLoadFailedException {
            return getFile(tc, url);
         }

      };
   }

   private static final <E extends EmbeddedObjectToken, T extends Target> T getTarget(
         TokenContext tc, E token, TargetHelper<E, T> helper) {

      // An attachment id takes precedence, so any URL on the same token is ignored once an id is
      // present.
      final TractionId attachmentId = helper.getAttachmentId(token);
      if (attachmentId != null) {
         return getTarget(tc, token, helper,
               getAttachmentProvider(tc, attachmentId), EmbeddedObjectToken.TargetReferenceType.ATTACHMENT);
      }

      String specificUrl = helper.getSpecifiedURL(token);
      // A blank or missing URL yields an invalid-URL target without any lookup.
      if (StringUtils.isBlank(specificUrl)) {
         return helper.getTargetForInvalidUrl(tc, token);
      } else {
         // if it's completely contained within this server instance, then we can use server-relative
         // resource identification to resolve the target
         specificUrl = Strings.CI.removeStart(specificUrl,
               ServerAdmin.getServerDataInterpreter().getBaseUrlAsPublished());
         // A versioned resource URL is reduced to its plain form before lookup.
         if (ValidatedFileRequest.isVersionedResourceUrl(specificUrl)) {
            specificUrl = ValidatedFileRequest.stripVersionedResourceUrl(specificUrl);
         }
         // we have a server-relative URL, so we can attempt to resolve the target
         if (Strings.CS.startsWith(specificUrl, "/")) {
            return getTarget(tc, token, helper,
                  getFileProvider(tc, specificUrl), EmbeddedObjectToken.TargetReferenceType.FILE);
         } else {
            // otherwise we'll assume it's a URL a template developer wants to embed "as-is"
            return helper.getTargetForSpecifiedURL(tc, token, specificUrl);
         }
      }
   }

   /**
    * Auto-scaling applies only when the token sets a non-zero width and its disableautoscale
    * property is not true. For example, a width of 0 returns false whatever the property says.
    */
   private static final boolean useRequestedMaximumDimensions(EmbeddedObjectToken token) {
      if (token.getWidth() != 0
            && !SimpleProperties.loadBoolean(token, "disableautoscale", false)) {
         return true;
      }
      return false;
   }

   private static final Dimensions<Integer> getDimensions(TokenContext tc,
         EmbeddedObjectToken token) {
      final Dimensions<Integer> dimensions = token.getDimensions();
      // Null dimensions are returned unchanged. Otherwise, when auto-scaling applies, they are
      // scaled against the journal request's maximum image dimensions.
      if (dimensions != null && useRequestedMaximumDimensions(token)) {
         return ImageUtil.getScaledDimensions(dimensions,
               tc.getJournalRequest().getMaximumImageDimensions());
      } else {
         return dimensions;
      }
   }

   private static final <E extends EmbeddedObjectToken, T extends Target> T getTarget(
         TokenContext tc, E token, TargetHelper<E, T> helper, FileProvider<?> fp,
         EmbeddedObjectToken.TargetReferenceType type) {
      // The try block also covers building the target, so an IllegalArgumentException raised while
      // creating the file target is mapped to an invalid target as well.
      try {
         final File file = fp.get();
         return helper.getInstanceForFile(tc, token, file, type);
      } catch (AuthenticationException e) {
         Debug.logWarning(Debug.render, e,
               "Requesting user is not allowed to read the target file for " + fp);
         // A permission failure yields an invisible-file target.
         return helper.getInstanceForInvisibleFile(tc, token, type);
      } catch (DocumentLoadFailedException e) {
         Debug.logWarning(Debug.render, e,
               "Unexpected error attempting to retrieve the file for " + fp);
         // A load failure yields an unloaded-file target carrying the exception's message.
         return helper.getInstanceForUnloadedFile(tc, token, type, e);
      } catch (IllegalArgumentException e) {
         Debug.logWarning(Debug.render, e,
               "The file identifier seemed to be invalid for " + fp);
         // An IllegalArgumentException, which getAttachment and getFile throw for a bad id, a bad
         // path or a missing result, yields an invalid-target-file result.
         return helper.getInstanceForInvalidTargetFile(tc, token, type, e);
      }
   }

   /**
    * Get the Attachment specified by an EmbeddedObjectToken in the current token context, throwing
    * an IllegalArgumentException if it does not resolve to an Attachment object.
    *
    * @return the Attachment specified by attachmentId in the current context
   **/
   public static final Attachment getAttachment(TokenContext tc, TractionId attachmentId)
         throws AuthenticationException, DocumentLoadFailedException {
      // A malformed id is rejected before any lookup. The resolver turns this
      // IllegalArgumentException into an invalid target.
      if (!attachmentId.isValid()) {
         throw new IllegalArgumentException(
               "Invalid attachment ID " + attachmentId + " for image or media token.");
      }
      // The lookup uses the context's default journal request, not the request that supplies
      // maximum dimensions.
      final Attachment attachment = tc.getContext().getJournal().getAttachment(attachmentId,
            tc.getContext().getDefaultJournalRequest());
      // An id that loads nothing is reported the same way as a malformed id, through
      // IllegalArgumentException.
      if (attachment == null) {
         throw new IllegalArgumentException(
               "Failed to load attachment " + attachmentId + " for image or media token.");
      }
      return attachment;
   }

   /**
    * Get the file specified by an EmbeddedObjectToken in the current token context, throwing an
    * IllegalArgumentException if it does not resolve to a file.
    *
    * @return the file specified
   **/
   public static final File getFile(TokenContext tc, String sourceUrl)
         throws AuthenticationException, DocumentLoadFailedException {
      // Only non-blank server-relative paths are looked up, and the path is passed through
      // UrlUtil.getUrlDecoded first, so the journal receives the decoded form.
      if (!StringUtils.isBlank(sourceUrl) && sourceUrl.charAt(0) == '/') {
         sourceUrl = UrlUtil.getUrlDecoded(sourceUrl);
         final File file = tc.getContext().getJournal().getFile(sourceUrl,
               tc.getContext().getDefaultJournalRequest());
         if (file == null) {
            throw new IllegalArgumentException(
                  "Failed to load file for image or media token: " + sourceUrl);
         }
         return file;
      }
      // Blank, null and non-slash URLs all end here. defaultString keeps the message readable when
      // the URL is null.
      throw new IllegalArgumentException("Invalid file URL " + StringUtils.defaultString(sourceUrl)
            + " for image or media token.");
   }

}
